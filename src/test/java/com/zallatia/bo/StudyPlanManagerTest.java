package com.zallatia.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zallatia.StudyPlanFixture;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The scheduling rules CreateStudyPlan rests on, run on the syllabus and assessments the way
 * CreateStudyPlan.getScheduledItems runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanManagerTest {

	private final StudyPlanFixture fixture = new StudyPlanFixture();

	@Before
	public void setUp() throws Exception {
		fixture.setUp();
		IconceptModel.setSyllabus(IconceptModel.fetchData(IconceptUtil.getFilePath(StudyPlanFixture.SYLLABUS_ID, "/syllabus/")),
				false, false);
		IconceptUtil.parseAssessmentXMLFile(StudyPlanFixture.SYLLABUS_ID, fixture.context);
	}

	@After
	public void tearDown() {
		fixture.tearDown();
	}

	/**
	 * A month is long for this small syllabus: the scheme leaves out the maths weekdays, Sunday and
	 * Tuesday, for study and revision. Lessons come before their tests, a chapter's test after its
	 * lessons, revision after study, and the model test last.
	 */
	@Test
	public void longPlanLeavesOutTheSubjectsWeekdaysAndKeepsTheOrder() throws Exception {
		StudyPlan plan = new StudyPlan();
		plan.setSyllabusId((int) StudyPlanFixture.SYLLABUS_ID);
		plan.setHolidayList(new ArrayList<StudyPlanHoliday>());
		plan.setStartDate(DU.parse("01/06/2030", "dd/MM/yyyy"));
		plan.setEndDate(DU.parse("30/06/2030", "dd/MM/yyyy"));

		ArrayList<HashMap<Object, Object>> items = new StudyPlanManager().scheduleDefaultStudyPlan(plan, new StudyScheme(), false);

		assertNotNull(items);
		assertEquals(StudyPlan.STUDY_PLAN_SUCCESS, plan.getStatus());
		assertEquals("1,3", IconceptModel.excludedDays);
		List<String> names = new ArrayList<String>();
		boolean revision = false;
		// the model test is the last item and takes the next day, whatever day it is
		for (HashMap<Object, Object> item : items.subList(0, items.size() - 1)) {
			Object data = item.get("data");
			String name = data instanceof SyllabusNode ? ((SyllabusNode) data).name : ((Assessment) data).getName();
			int weekday = DU.parse((String) item.get("date"), "dd/MM/yyyy").getDay();
			assertFalse(name + " on " + item.get("date"), weekday == 0 || weekday == 2);
			boolean isRevision = "true".equals(item.get("revision"));
			assertFalse(name + " studied after revision began", revision && !isRevision);
			revision |= isRevision;
			if (!isRevision) {
				names.add(name);
			}
		}
		assertTrue(revision);
		assertTrue(names.indexOf("Fractions") < names.indexOf("Fractions test"));
		assertTrue(names.indexOf("Decimals") < names.indexOf("Numbers chapter test"));
		assertTrue(names.indexOf("Triangles") < names.indexOf("Shapes chapter test"));
		assertEquals("Model test", ((Assessment) items.get(items.size() - 1).get("data")).getName());
	}
}
