/*
 * Builds a day-by-day study schedule for a plan's selected chapters and fits it between the plan's
 * start and end dates by trial and adjustment. scheduleDefaultStudyPlan sets a default StudyScheme
 * and loads tests into studyPlan.testsMap through initStudyPlan. It then repeatedly calls
 * experimentStudyPlan, which runs the study, revision, second revision and model test phases in
 * that order on one shared date cursor and returns the finishing time. After each trial one scheme
 * setting (pace, an included item kind or excluded weekdays) changes, and the schedule is rebuilt
 * from scratch. initStudyPlan must run before any phase, because the item lists read
 * selectedChapterNode and testsMap.
 */
package com.zallatia.bo;

import android.app.AlertDialog;

import com.zallatia.CustomLogger;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StudyPlanManager {

	/**
	 * Built once, with whatever IconceptModel.context holds when the manager is created; every
	 * query below opens it and closes it again in a finally block.
	 */
	public SyllabusAssessmentDAO assessmentDAO = new SyllabusAssessmentDAO(
			IconceptModel.context);

	/**
	 * Shows a cancelable dialog titled "Alert" on the shared IconceptModel.context, with no
	 * buttons.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(
				IconceptModel.context);
		localBuilder.setTitle("Alert");
		localBuilder.setMessage(message);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}

	/**
	 * Returns the scheduled entries, or null on failure, and writes the outcome into studyPlan's
	 * status and statusMessage. studyScheme is overwritten with defaults and then tuned in place;
	 * on success it is stored on the plan.
	 */
	public ArrayList<HashMap<Object, Object>> scheduleDefaultStudyPlan(
			StudyPlan studyPlan, StudyScheme studyScheme,
			boolean initStudyScheme) {

		ArrayList calArrayList = null;
		java.util.Date endDate = null;
		boolean isStudyPlanComplete = false;
		// Holds the pace in force just before the last slowdown, so later speed-ups stay strictly
		// below a pace that already ran past the end date.
		double studyPaceCap = Double.MAX_VALUE;
		calArrayList = new ArrayList<HashMap<Object, Object>>();
		endDate = studyPlan.getEndDate();

		// The default scheme is always applied, whatever initStudyScheme says.
		if (true) {
			studyScheme.includeLesson = true;
			studyScheme.includeLessonTest = true;
			studyScheme.includeChapterObjectiveTest = true;
			studyScheme.includeChapterSubjectiveTest = true;
			studyScheme.includeLessonRevision = true;
			studyScheme.includeLessonRevisionTest = false;
			studyScheme.includeChapterObjectiveRevisionTest = true;
			studyScheme.includeChapterSubjectiveRevisionTest = true;
			studyScheme.includeModelTest = true;

			studyScheme.studyPace = 6;
			// Example: a span above 150 gives pace 8 and revision pace 2, a span below 4 fails at
			// once, and anything from 4 to 150 keeps pace 6 with revision pace 1.
			double scheduleDiff = IconceptModel.dateDiff(
					studyPlan.getEndDate(), studyPlan.getStartDate());
			if (scheduleDiff > 150) {
				studyScheme.studyPace = 8;
				studyScheme.revisionPace = 2;
			} else if (scheduleDiff < 4) {
				studyPlan.setStatus(StudyPlan.STUDY_PLAN_FAILURE);
				studyPlan.statusMessage = "We are not able to schedule study plan for selected dates. Please increase the study dates.";
				calArrayList.clear();
				// Returns before initStudyPlan runs, so selectedChapterNode and testsMap are left
				// as they were.
				return null;
			}
			if (scheduleDiff <= 150) {
				studyScheme.revisionPace = 1;
			}
		}

		// Test lists are loaded once here; each trial in the loop only rebuilds the schedule from
		// them.
		initStudyPlan(studyPlan);

		while (!isStudyPlanComplete) {
			double timespamOfEndDate = 0;
			java.util.Date dToCompare = null;
			dToCompare = new java.util.Date();
			// Appends this trial's entries to calArrayList and returns the cursor date after the
			// last phase, in milliseconds.
			timespamOfEndDate = experimentStudyPlan(studyPlan, studyScheme,
					calArrayList, null);
			dToCompare.setTime((long) timespamOfEndDate);
			// Integer division truncates toward zero, so finishing 20 hours after the end date
			// gives 0 and counts as on time, while 36 hours late gives 1.
			long diffIndays = ((dToCompare.getTime() - endDate.getTime()) / IconceptModel.MILLISECONDS_IN_ONE_DAY);
			if (diffIndays > 0) {
				if (studyScheme.includeLesson) {
					if (studyScheme.studyPace > 1) {
						double decStudyPace = 1.00;
						diffIndays = ((dToCompare.getTime() - endDate
								.getTime()) / IconceptModel.MILLISECONDS_IN_ONE_DAY);
						// Step size by lateness: 1 to 5 days late removes 0.25 from the pace, 6 to
						// 29 days removes 0.5, and 30 or more removes 1.
						if (diffIndays < 6) {
							decStudyPace = 0.25;
						} else if (diffIndays < 30) {
							decStudyPace = 0.5;
						}
						// Example: pace 6, 10 days late, so the cap becomes 6 and the pace 5.5.
						studyPaceCap = studyScheme.studyPace;
						studyScheme.studyPace = studyScheme.studyPace
								- decStudyPace;
					} else if (studyScheme.studyPace >= 0
							&& studyScheme.studyPace <= 1) {
						// Once pace is down to 1 or less, each later trial drops one revision item
						// kind in this order, and finally the lessons themselves.
						if (studyScheme.includeChapterSubjectiveRevisionTest) {
							studyScheme.includeChapterSubjectiveRevisionTest = false;
						} else if (studyScheme.includeChapterObjectiveRevisionTest) {
							studyScheme.includeChapterObjectiveRevisionTest = false;
						} else if (studyScheme.includeLessonRevision) {
							studyScheme.includeLessonRevision = false;
						} else if (studyScheme.includeLesson) {
							studyScheme.includeLesson = false;
						}
					}
				} else if (studyScheme.includeLessonTest) {
					// With lessons gone, tests are dropped one kind per trial; dropping model
					// tests, the last kind, also ends the search as a failure.
					studyScheme.includeLessonTest = false;
				} else if (studyScheme.includeChapterSubjectiveTest) {
					studyScheme.includeChapterSubjectiveTest = false;
				} else if (studyScheme.includeChapterObjectiveTest) {
					studyScheme.includeChapterObjectiveTest = false;
				} else if (studyScheme.includeModelTest) {
					studyScheme.includeModelTest = false;

					studyPlan.setStatus(StudyPlan.STUDY_PLAN_FAILURE);
					studyPlan.statusMessage = "We are not able to schedule study plan for selected dates. Please increase the study dates.";
					calArrayList.clear();
					// Nulled so the method returns null; the break leaves isStudyPlanComplete
					// false, so the final status block is skipped.
					calArrayList = null;
					break;
				}
			} else {
				diffIndays = ((dToCompare.getTime() - endDate.getTime()) / IconceptModel.MILLISECONDS_IN_ONE_DAY);
				// Ending more than 10 days early widens the plan by one step per trial, in this
				// order: pace up to 10 but below any pace that ran late, lesson revision tests, revision pace up to 3, a second
				// revision phase with its tests and pace, then one and then two excluded weekdays.
				// Ending within 10 days of the end date is accepted.
				if (diffIndays < -10) {
					// Example: after a cap of 6, pace 5.5 may rise to 5.75, but 6 is refused
					// because 5.75 + 0.25 is not below 6.
					if (studyScheme.studyPace < 10 && studyScheme.studyPace + 0.25 < studyPaceCap) {
						// Every path through here adds 0.25, whatever the number of days early.
						double incStudyPace = 0.25;
						diffIndays = ((dToCompare.getTime() - endDate
								.getTime()) / IconceptModel.MILLISECONDS_IN_ONE_DAY);
						if (diffIndays > -16) {
							incStudyPace = 0.25;
						}
						if (diffIndays > -46) {
							incStudyPace = 0.25;
						}
						studyScheme.studyPace = studyScheme.studyPace
								+ incStudyPace;
					} else if (!studyScheme.includeLessonRevisionTest) {
						studyScheme.includeLessonRevisionTest = true;
					} else if (studyScheme.revisionPace < 3) {
						studyScheme.revisionPace = studyScheme.revisionPace
								+ 0.5;
					} else if (!studyScheme.includeSecondRevisionPhase) {
						studyScheme.includeSecondRevisionPhase = true;
						studyScheme.secondRevisionPace = 1;
					} else if (!studyScheme.includeSecondLessonRevisionTest) {
						studyScheme.includeSecondLessonRevisionTest = true;
					} else if (studyScheme.secondRevisionPace < 3) {
						studyScheme.secondRevisionPace = studyScheme.secondRevisionPace + 0.5;
					} else {
						diffIndays = ((dToCompare.getTime() - endDate
								.getTime()) / IconceptModel.MILLISECONDS_IN_ONE_DAY);
						// Weekday exclusion is tried only when the plan still ends more than 17
						// days early; 11 to 17 days early is accepted as it stands.
						if (diffIndays < -17
								&& (studyScheme.getExcludedDays() == null || studyScheme
										.getExcludedDays().size() == 0)) {
							studyScheme.setExcludedDays(getExcludeDays(
									studyPlan, 1));
						} else if (diffIndays < -17
								&& studyScheme.getExcludedDays() != null
								&& studyScheme.getExcludedDays().size() == 1
								&& getExcludeDays(studyPlan, 2).length > 1) {
							studyScheme.setExcludedDays(getExcludeDays(
									studyPlan, 2));
						} else {
							isStudyPlanComplete = true;
						}
					}
				} else {
					isStudyPlanComplete = true;
				}
			}
			if (!isStudyPlanComplete) {
				// Each trial must start from an empty list, because the phases only append.
				calArrayList.clear();
			}
		}

		if (isStudyPlanComplete) {
			// A trial that placed nothing is reported as failure even though it fitted the dates.
			if (calArrayList.size() == 0) {
				studyPlan.setStatus(StudyPlan.STUDY_PLAN_FAILURE);
				studyPlan.statusMessage = "We are not able to schedule study plan for selected dates. Please increase the study dates.";
				calArrayList.clear();
				calArrayList = null;
			} else {
				studyPlan.setStatus(StudyPlan.STUDY_PLAN_SUCCESS);
				studyPlan.statusMessage = "Study plan scheduled successfully.";
				studyPlan.setStudyScheme(studyScheme);
			}
		}

		return calArrayList;
	}

	public void initStudyPlan(StudyPlan studyPlan) {
		/*
		 * When a study plan is generated, we have to check for the following.
		 * 2. For the selected chapters get lessons with test for each lesson.
		 * 3. For the selected chapters get test for each chapter.
		 * 4. Get model test for a course.
		 */

		long dummyNodeId = 0;
		List<Assessment> assessmentAL = null;
		Syllabus syllabus = null;
		SyllabusNode chapterNode = null;
		SyllabusNode syllNode = null;

		// The chapter node list is rebuilt from the selected chapter ids; each id must parse as an
		// int, or Integer.parseInt throws out of this method.
		if (studyPlan.selectedChapterNode != null) {
			studyPlan.selectedChapterNode.clear();
		}
		syllabus = IconceptModel.getSyllabusOfId(studyPlan.getSyllabusId());
		if (syllabus != null) {

			for (String chp : studyPlan.getSelectedChapterList()) {
				dummyNodeId = 0;
				chapterNode = IconceptModel.getChapterOfId(Integer.parseInt(chp));
				if (chapterNode != null) {
					studyPlan.selectedChapterNode.add(chapterNode);

					for (java.util.Iterator sit = chapterNode.children
							.iterator(); sit.hasNext();) {
						syllNode = (SyllabusNode) sit.next();
						if (syllNode.isVisibleInClient) {
							try {
								// Any exception during a query is logged and treated as an empty
								// result, so that lesson simply gets no tests.
								assessmentDAO.open();
								assessmentAL = assessmentDAO.getNodeAssessments(studyPlan.getSyllabusId(), syllNode.id);
							} catch (Exception e) {
								e.printStackTrace();
								CustomLogger.e(getClass().toString(), null, e);
								assessmentAL = new ArrayList<Assessment>();
							} finally {
								if(assessmentDAO != null)
									assessmentDAO.close();
							}
							// Only non-empty lists are stored, and testsMap is not cleared here,
							// so an entry from an earlier call stays unless a new non-empty list
							// replaces it.
							if (assessmentAL.size() != 0) {
								studyPlan.testsMap.put(syllNode.id,
										assessmentAL);
							}
						}
					}

					// Chapter-level tests are keyed by the chapter's dummyNodeId; prepareItemList
					// and prepareRevisionItemList read them back by that key.
					dummyNodeId = chapterNode.dummyNodeId();
					try {
						assessmentDAO.open();
						assessmentAL = assessmentDAO.getNodeAssessments(studyPlan.getSyllabusId(), dummyNodeId);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
						assessmentAL = new ArrayList<Assessment>();
					} finally {
						if(assessmentDAO != null)
							assessmentDAO.close();
					}
					if (assessmentAL.size() != 0) {
						studyPlan.testsMap.put(dummyNodeId, assessmentAL);
					}
				}
			}

			studyPlan.testsMap.size();
			try {
				assessmentDAO.open();
				// Standard assessments are keyed by syllabus.id and are read back by
				// scheduleModelTestPhase as the model tests.
				assessmentAL = assessmentDAO.getStandardAssessments(syllabus.id);
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
				assessmentAL = new ArrayList<Assessment>();
			} finally {
				if(assessmentDAO != null)
					assessmentDAO.close();
			}
			if (assessmentAL.size() != 0) {
				studyPlan.testsMap.put(syllabus.id, assessmentAL);
			}
		}
	}

	/**
	 * Returns the weekdays to leave out, chosen by subject. With no syllabus it returns {-3},
	 * which no getDay() value matches, so nothing is skipped. Its size of 1 still lets the caller
	 * check for two days, and it stops when that answer is also one day long.
	 */
	public Integer[] getExcludeDays(StudyPlan studyPlan, int numOfDays) {
		Syllabus syllabus = null;
		Integer[] excludeDay = null;
		syllabus = IconceptModel.getSyllabusOfId(studyPlan.getSyllabusId());
		if (syllabus == null) {
			excludeDay = new Integer[1];
			excludeDay[0] = -3;
			return excludeDay;
		}
		// A count of 1 selects the one-day sets; any other count selects the two-day sets, each
		// chosen by subject id.
		if (numOfDays == 1) {
			if (syllabus.subject.id == 1l) {
				return Constants.MATHS_ONE_EXCLUDE_DAY;
			} else if (syllabus.subject.id == 8l) {
				return Constants.SCIENCE_ONE_EXCLUDE_DAY;
			} else {
				return Constants.OTHER_ONE_EXCLUDE_DAY;
			}
		} else {
			if (syllabus.subject.id == 1l) {
				return Constants.MATHS_TWO_EXCLUDE_DAYS;
			} else if (syllabus.subject.id == 8l) {
				return Constants.SCIENCE_TWO_EXCLUDE_DAYS;
			} else {
				return Constants.OTHER_TWO_EXCLUDE_DAYS;
			}
		}
	}

	public double experimentStudyPlan(StudyPlan studyPlan,
			StudyScheme studyScheme,
			ArrayList<HashMap<Object, Object>> completeItemsAL,
			HashMap excludeListMap) {
		// Copied so the plan's own start date is never moved. The phases share and advance this
		// one Date, so each phase starts where the previous one stopped.
		java.util.Date sDate = new java.util.Date();
		sDate.setTime(studyPlan.getStartDate().getTime());
		if (studyScheme.includeLesson || studyScheme.includeLessonTest
				|| studyScheme.includeChapterObjectiveTest
				|| studyScheme.includeChapterSubjectiveTest) {
			scheduleStudyPhase(studyPlan, studyScheme,
					completeItemsAL, sDate, excludeListMap);
		}

		if (studyScheme.includeLessonRevision
				|| studyScheme.includeLessonRevisionTest
				|| studyScheme.includeChapterObjectiveRevisionTest
				|| studyScheme.includeChapterSubjectiveRevisionTest) {
			scheduleRevisionPhase(studyPlan, studyScheme,
					completeItemsAL, sDate, false, excludeListMap);
		}

		if (studyScheme.includeSecondRevisionPhase) {
			scheduleRevisionPhase(studyPlan, studyScheme,
					completeItemsAL, sDate, true, excludeListMap);
		}

		if (studyScheme.includeModelTest) {
			scheduleModelTestPhase(studyPlan, studyScheme,
					completeItemsAL, sDate, excludeListMap);
		}

		// Returned as a double of epoch milliseconds; the caller casts it back to long.
		return sDate.getTime();
	}

	/**
	 * Places study-phase items onto days, using each day's minute budget, and advances sDate in
	 * place. A fresh item list is built on every call, so the duration rewrites and appended items
	 * below never carry over into the next trial.
	 */
	public double scheduleStudyPhase(StudyPlan studyPlan,
			StudyScheme studyScheme,
			ArrayList<HashMap<Object, Object>> completeItemsAL,
			java.util.Date sDate, HashMap excludeListMap) {
		HashMap<Object, Object> tempHM = null;
		ArrayList<HashMap<Object, Object>> studyItems = null;
		int currPhase = StudyPlan.PHASE_STUDY;
		ArrayList<Assessment> schedulableChapterTests = new ArrayList<Assessment>();
		int studyItemPointer = 0;
		boolean isStudyComplete = false;
		Object item = null;
		double duration = 0;
		HashMap<Object, Object> itemHM = null;
		double dateStudyTime = 0;
		
		CustomLogger.i(getClass().toString(), "Before preparing >>>" + System.currentTimeMillis());
		studyItems = prepareItemList(studyPlan, studyScheme);
		CustomLogger.i(getClass().toString(), "After preparing >>>" + System.currentTimeMillis());

		// With nothing to place, the date is returned unmoved and no day is used.
		if (studyItems.size() == 0)
			return sDate.getTime();

		tempHM = new HashMap<Object, Object>();

		CustomLogger.i(getClass().toString(), "before while >>>" + System.currentTimeMillis());
		while (!isStudyComplete) {
			// A budget of 0 or less means the current day is used up, so a new day's budget is
			// worked out before placing anything.
			if (dateStudyTime <= 0) {
				if (!studyPlan.isHoliday(sDate)) {
					// Excluded days are stored as getDay() + 1, that is 1 for Sunday through 7 for
					// Saturday, matching Calendar.DAY_OF_WEEK.
					if (studyScheme.getExcludedDays() == null
							|| studyScheme.getExcludedDays().size() == 0
							|| !studyScheme.getExcludedDays().contains(
									sDate.getDay() + 1)) {
						// Only Sunday gets weekEndStudyMins; Saturday uses the weekday budget.
						if (sDate.getDay() == 0) {
							dateStudyTime = studyScheme.weekEndStudyMins;
						} else {
							dateStudyTime = studyScheme.weekDayStudyMins;
						}
					}
				}

				// Holidays, excluded days and days with a zero budget are skipped without placing
				// anything.
				if (dateStudyTime == 0) {
					nextDay(sDate);
					continue;
				}
			}

			// Deferred chapter tests take a whole Saturday or Sunday each.
			if ((sDate.getDay() == 0 || sDate.getDay() == 6)
					&& schedulableChapterTests.size() != 0) {
				tempHM = new HashMap<Object, Object>();
				tempHM.put("date", String.valueOf(IconceptModel.formatDate(sDate)));
				tempHM.put("data", schedulableChapterTests.get(0));
				completeItemsAL.add(tempHM);
				schedulableChapterTests.remove(0);
				dateStudyTime = 0;

				nextDay(sDate);
				continue;
			}

			itemHM = studyItems.get(studyItemPointer);
			item = itemHM.get("data");
			// Chapter tests that were not force-scheduled take no time here; they wait for a
			// weekend day or for the end of the list.
			if (itemHM.get("chapterTest") != null
					&& itemHM.get("forceSchedule") == null) {
				schedulableChapterTests.add((Assessment) item);
				studyItemPointer++;
			} else {
				duration = Double.parseDouble(((String) itemHM.get("duration")));
				// Remaining minutes after today's budget; a negative value is time left over for
				// today.
				duration = duration - dateStudyTime;
				tempHM = new HashMap<Object, Object>();
				tempHM.put("date", String.valueOf(IconceptModel.formatDate(sDate)));
				tempHM.put("data", item);
				tempHM.put("revision", String.valueOf(false));
				completeItemsAL.add(tempHM);

				// Examples with a 60-minute budget: a 45-minute lesson leaves 15, so the day
				// continues; a 55-minute lesson leaves 5, which is under 10, so the day ends; a
				// 70-minute lesson leaves 10 over, which is within 15 and counts as done. A test
				// always finishes on its day, whatever its length.
				if ((item instanceof Assessment) || duration <= 15) {
					studyItemPointer++;
					dateStudyTime = -1 * duration;
					if (dateStudyTime < 10) {
						dateStudyTime = 0;
					}
				} else {
					// Example: a 100-minute lesson on a 60-minute day keeps 40 minutes, stored as
					// "40.0", and continues on the next available day.
					itemHM.put("duration", String.valueOf(duration));
					dateStudyTime = 0;
				}
			}

			// Tests still deferred at the end are appended as forced items and placed by budget on
			// any day; the phase ends only when nothing is deferred.
			if (studyItemPointer >= studyItems.size()) {
				if (schedulableChapterTests.size() > 0) {
					for (Assessment schedulableTest : schedulableChapterTests) {
						tempHM = new HashMap<Object, Object>();
						tempHM.put("data", schedulableTest);
						tempHM.put("duration", String.valueOf(schedulableTest
								.getDuration()));
						tempHM.put("forceSchedule", String.valueOf(true));
						tempHM.put("revision", String.valueOf(false));
						tempHM.put("chapterTest", String.valueOf(true));
						studyItems.add(tempHM);
					}
					schedulableChapterTests.clear();
				} else {
					isStudyComplete = true;
				}
			}

			// If minutes remain, the next item goes on the same day, so a finished phase may leave
			// sDate on a partly used day.
			if (dateStudyTime <= 0) {
				nextDay(sDate);
			}
		}
		
		CustomLogger.i(getClass().toString(), "after while >>>" + System.currentTimeMillis());
		return sDate.getTime();
	}

	/**
	 * Orders items by chapter: each visible lesson followed by its lesson tests, then the
	 * chapter's objective tests, then its subjective tests.
	 */
	public ArrayList<HashMap<Object, Object>> prepareItemList(
			StudyPlan studyPlan, StudyScheme studyScheme) {
		Syllabus syllabus = null;
		SyllabusNode chapterNode = null;
		SyllabusNode syllNode = null;
		String str1 = null;
		ArrayList<HashMap<Object, Object>> tempColl = null;
		List<Assessment> testColl = null;

		str1 = String.valueOf(studyPlan.getSyllabusId());
		syllabus = IconceptModel.getSyllabusOfId(Integer.parseInt(str1));
		tempColl = new ArrayList<HashMap<Object, Object>>();
		if (syllabus != null) {
			for (java.util.Iterator it = studyPlan.selectedChapterNode
					.iterator(); it.hasNext();) {
				chapterNode = (SyllabusNode) it.next();
				for (java.util.Iterator sit = chapterNode.children.iterator(); sit
						.hasNext();) {
					syllNode = (SyllabusNode) sit.next();
					if (syllNode.isVisibleInClient) {
						if (studyScheme.includeLesson) {
							double schedDuration = syllNode
									.studyPlanDuration();
							// Minutes scale with pace and are truncated; for example, pace 5.75
							// times a duration of 7 gives 40.25, stored as "40".
							int dur = (int) (studyScheme.studyPace * schedDuration);

							// A lesson whose scaled time is 0 but which has an Exercise or
							// Simulation section still gets 30 minutes.
							if (dur == 0
									&& (syllNode
											.getContentSectionOfType("Exercise") != null || syllNode
											.getContentSectionOfType("Simulation") != null))
								dur = 30;

							HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
							scheduleItem.put("data", syllNode);
							scheduleItem.put("duration", String.valueOf(dur));
							scheduleItem
									.put("revision", String.valueOf(false));
							tempColl.add(scheduleItem);
						}
						if (studyScheme.includeLessonTest) {
							testColl = studyPlan.testsMap.get(syllNode.id);
							if (testColl != null) {
								for (Assessment lessonTest : testColl) {
									HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
									scheduleItem.put("data", lessonTest);
									scheduleItem.put("duration", String
											.valueOf(lessonTest.getDuration()));
									scheduleItem.put("revision",
											String.valueOf(false));
									tempColl.add(scheduleItem);
								}
							}
						}
					}
				}
				// Objective and subjective chapter tests come from the same list, split by
				// isSystemEvaluated; a dummyNodeId of 0 means the chapter has none.
				if (studyScheme.includeChapterObjectiveTest
						&& chapterNode.dummyNodeId() != 0) {
					testColl = studyPlan.testsMap
							.get(chapterNode.dummyNodeId());
					if (testColl != null) {
						for (Assessment lessonTest : testColl) {
							if (lessonTest.isSystemEvaluated()) {
								HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
								scheduleItem.put("data", lessonTest);
								scheduleItem
										.put("duration", String
												.valueOf(lessonTest.getDuration()));
								scheduleItem.put("revision",
										String.valueOf(false));
								scheduleItem.put("chapterTest",
										String.valueOf(true));
								tempColl.add(scheduleItem);
							}
						}
					}
				}
				if (studyScheme.includeChapterSubjectiveTest
						&& chapterNode.dummyNodeId() != 0) {
					testColl = studyPlan.testsMap
							.get(chapterNode.dummyNodeId());
					if (testColl != null) {
						for (Assessment lessonTest : testColl) {
							if (!lessonTest.isSystemEvaluated()) {
								HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
								scheduleItem.put("data", lessonTest);
								scheduleItem
										.put("duration", String
												.valueOf(lessonTest.getDuration()));
								scheduleItem.put("revision",
										String.valueOf(false));
								scheduleItem.put("chapterTest",
										String.valueOf(true));
								tempColl.add(scheduleItem);
							}
						}
					}
				}
			}
		}
		return tempColl;
	}

	/**
	 * Works like scheduleStudyPhase but takes items from prepareRevisionItemList and marks every
	 * entry as revision, including weekend chapter tests. isSRevision selects the second revision
	 * pass.
	 */
	public double scheduleRevisionPhase(StudyPlan studyPlan,
			StudyScheme studyScheme,
			ArrayList<HashMap<Object, Object>> completeItemsAL,
			java.util.Date sDate, boolean isSRevision, HashMap excludeListMap) {
		ArrayList<HashMap<Object, Object>> revisionStudyItems = null;
		HashMap<Object, Object> tempHM = null;
		int currPhase = isSRevision ? StudyPlan.PHASE_SECOND_REVISION
				: StudyPlan.PHASE_REVISION;
		boolean isRevisionComplete = false;
		ArrayList<Assessment> schedulableChapterTests = new ArrayList<Assessment>();
		int studyItemPointer = 0;
		HashMap<Object, Object> itemHM = null;
		Object item = null;
		double duration = 0;
		double dateStudyTime = 0;

		revisionStudyItems = prepareRevisionItemList(studyPlan, studyScheme,
				isSRevision);
		if (revisionStudyItems.size() == 0) {
			return sDate.getTime();
		}

		tempHM = new HashMap<Object, Object>();

		while (!isRevisionComplete) {
			if (dateStudyTime <= 0) {
				if (!studyPlan.isHoliday(sDate)) {
					if (studyScheme.getExcludedDays() == null
							|| studyScheme.getExcludedDays().size() == 0
							|| !studyScheme.getExcludedDays().contains(
									sDate.getDay() + 1)) {
						if (sDate.getDay() == 0) {
							dateStudyTime = studyScheme.weekEndStudyMins;
						} else {
							dateStudyTime = studyScheme.weekDayStudyMins;
						}
					}
				}

				if (dateStudyTime == 0) {
					nextDay(sDate);
					continue;
				}
			}

			// Deferred chapter tests take a whole Saturday or Sunday each.
			if ((sDate.getDay() == 0 || sDate.getDay() == 6)
					&& schedulableChapterTests.size() != 0) {
				tempHM = new HashMap<Object, Object>();
				tempHM.put("date", String.valueOf(IconceptModel.formatDate(sDate)));
				tempHM.put("data", schedulableChapterTests.get(0));
				// Unlike the study phase, the weekend chapter test entry here carries a revision
				// flag.
				tempHM.put("revision", String.valueOf(true));
				completeItemsAL.add(tempHM);
				schedulableChapterTests.remove(0);
				dateStudyTime = 0;

				nextDay(sDate);
				continue;
			}

			itemHM = revisionStudyItems
					.get(studyItemPointer);
			item = itemHM.get("data");
			if (itemHM.get("chapterTest") != null
					&& itemHM.get("forceSchedule") == null) {
				schedulableChapterTests.add((Assessment) item);
				studyItemPointer++;
			} else {
				duration = Double.parseDouble(((String) itemHM.get("duration")));
				duration = duration - dateStudyTime;
				tempHM = new HashMap<Object, Object>();
				tempHM.put("date", String.valueOf(IconceptModel.formatDate(sDate)));
				tempHM.put("data", item);
				tempHM.put("revision", String.valueOf(true));
				completeItemsAL.add(tempHM);

				if ((item instanceof Assessment) || duration <= 15) {
					studyItemPointer++;
					dateStudyTime = -1 * duration;
					if (dateStudyTime < 10) {
						dateStudyTime = 0;
					}
				} else {
					itemHM.put("duration", String.valueOf(duration));
					dateStudyTime = 0;
				}
			}

			if (studyItemPointer >= revisionStudyItems.size()) {
				if (schedulableChapterTests.size() > 0) {
					for (Assessment schedulableTest : schedulableChapterTests) {
						tempHM = new HashMap<Object, Object>();
						tempHM.put("data", schedulableTest);
						tempHM.put("duration", String.valueOf(schedulableTest
								.getDuration()));
						tempHM.put("forceSchedule", String.valueOf(true));
						tempHM.put("revision", String.valueOf(true));
						// Forced items carry no chapterTest key, which is enough for them to be
						// placed by budget on the next pass.
						revisionStudyItems.add(tempHM);
					}
					schedulableChapterTests.clear();
				} else {
					isRevisionComplete = true;
				}
			}

			if (dateStudyTime <= 0) {
				nextDay(sDate);
			}
		}

		return sDate.getTime();
	}

	/**
	 * Built like prepareItemList, but lesson time uses the revision pace of the chosen pass and
	 * entries are marked as revision.
	 */
	public ArrayList<HashMap<Object, Object>> prepareRevisionItemList(
			StudyPlan studyPlan, StudyScheme studyScheme,
			boolean includeSRevision) {
		Syllabus syllabus = null;
		SyllabusNode chapterNode = null;
		SyllabusNode syllNode = null;
		String str1 = null;
		ArrayList<HashMap<Object, Object>> tempColl = null;
		List<Assessment> testColl = null;

		str1 = String.valueOf(studyPlan.getSyllabusId());
		syllabus = IconceptModel.getSyllabusOfId(Integer.parseInt(str1));
		tempColl = new ArrayList<HashMap<Object, Object>>();
		if (syllabus != null) {
			for (java.util.Iterator it = studyPlan.selectedChapterNode
					.iterator(); it.hasNext();) {
				chapterNode = (SyllabusNode) it.next();
				for (java.util.Iterator sit = chapterNode.children.iterator(); sit
						.hasNext();) {
					syllNode = (SyllabusNode) sit.next();
					if (syllNode.isVisibleInClient) {
						if (studyScheme.includeLessonRevision) {
							double schedDuration = syllNode
									.studyPlanDuration();
							// Example: a lesson duration of 20 at revision pace 1.5 gives 30
							// minutes; the second pass uses secondRevisionPace instead.
							int dur = (int) ((includeSRevision ? studyScheme.secondRevisionPace
									: studyScheme.revisionPace) * schedDuration);

							if (dur == 0
									&& (syllNode
											.getContentSectionOfType("Exercise") != null || syllNode
											.getContentSectionOfType("Simulation") != null))
								dur = 30;

							HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
							scheduleItem.put("data", syllNode);
							scheduleItem.put("duration", String.valueOf(dur));
							scheduleItem.put("revision", String.valueOf(true));
							tempColl.add(scheduleItem);
						}
						// Lesson tests follow the flag of the chosen pass, whereas lesson revision
						// and chapter revision tests use the same flags in both passes.
						if (includeSRevision ? studyScheme.includeSecondLessonRevisionTest
								: studyScheme.includeLessonRevisionTest) {
							testColl = studyPlan.testsMap.get(syllNode.id);
							if (testColl != null) {
								for (Assessment lessonTest : testColl) {
									HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
									scheduleItem.put("data", lessonTest);
									scheduleItem.put("duration", String
											.valueOf(lessonTest.getDuration()));
									scheduleItem.put("revision",
											String.valueOf(true));
									tempColl.add(scheduleItem);
								}
							}
						}
					}
				}
				if (studyScheme.includeChapterObjectiveRevisionTest
						&& chapterNode.dummyNodeId() != 0) {
					testColl = studyPlan.testsMap
							.get(chapterNode.dummyNodeId());
					if (testColl != null) {
						for (Assessment lessonTest : testColl) {
							if (lessonTest.isSystemEvaluated()) {
								HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
								scheduleItem.put("data", lessonTest);
								scheduleItem
										.put("duration", String
												.valueOf(lessonTest.getDuration()));
								scheduleItem.put("revision",
										String.valueOf(true));
								scheduleItem.put("chapterTest",
										String.valueOf(true));
								tempColl.add(scheduleItem);
							}
						}
					}
				}
				if (studyScheme.includeChapterSubjectiveRevisionTest
						&& chapterNode.dummyNodeId() != 0) {
					testColl = studyPlan.testsMap
							.get(chapterNode.dummyNodeId());
					if (testColl != null) {
						for (Assessment lessonTest : testColl) {
							if (!lessonTest.isSystemEvaluated()) {
								HashMap<Object, Object> scheduleItem = new HashMap<Object, Object>();
								scheduleItem.put("data", lessonTest);
								scheduleItem
										.put("duration", String
												.valueOf(lessonTest.getDuration()));
								scheduleItem.put("revision",
										String.valueOf(true));
								scheduleItem.put("chapterTest",
										String.valueOf(true));
								tempColl.add(scheduleItem);
							}
						}
					}
				}
			}
		}
		return tempColl;
	}

	/**
	 * Puts each model test on its own day, one after another, with no holiday, exclusion or
	 * minute-budget check.
	 */
	public double scheduleModelTestPhase(StudyPlan studyPlan,
			StudyScheme studyScheme,
			ArrayList<HashMap<Object, Object>> completeItemsAL,
			java.util.Date sDate, HashMap excludeListMap) {

		int currPhase = StudyPlan.PHASE_MODEL_TEST;
		List<Assessment> modelTestColl = null;

		// Reads the list that initStudyPlan stored under the syllabus id; with no list the date is
		// returned unmoved.
		modelTestColl = studyPlan.testsMap.get((long) studyPlan
				.getSyllabusId());
		if (modelTestColl != null && modelTestColl.size() != 0) {
			for (java.util.Iterator it = modelTestColl.iterator(); it.hasNext();) {
				Assessment modelAssessment = (Assessment) it.next();
				HashMap<Object, Object> hasmap = new HashMap<Object, Object>();
				hasmap.put("date", String.valueOf(IconceptModel.formatDate(sDate)));
				hasmap.put("data", modelAssessment);
				hasmap.put("revision", String.valueOf(false));
				completeItemsAL.add(hasmap);

				nextDay(sDate);
			}

			return sDate.getTime();
		}

		return sDate.getTime();
	}

	/**
	 * Moves the given Date one calendar day forward in place; Calendar.add keeps the local time of
	 * day across daylight-saving changes.
	 */
	private static void nextDay(java.util.Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, 1);
		date.setTime(calendar.getTimeInMillis());
	}
}
