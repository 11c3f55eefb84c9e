/*
 * Holds the app's shared session state in static fields and builds its domain objects from XML:
 * school info, the signed-in user profile, external card profiles, signed subscribable-unit
 * packages, syllabus trees (chapters, lessons, content sections, contents, slides) and
 * assessments. Loaders read package and syllabus files from storage, un-gzipping them when the
 * header says so, and download a missing file on a worker thread the caller waits on. Order
 * matters: school info must be set before syllabi are read so their ids resolve, and the user
 * profile before subscriptions load. A content section must be selected before slide and progress
 * lookups. Viewability checks join three things: syllabus-to-unit links, profile expiry dates, and
 * each unit's section or assessment grants.
 */
package com.zallatia.model;

import air.extensions.ContentDataFunction;
import air.extensions.ContentExtensionContext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.GestureDetector;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.CustomLogger;
import com.zallatia.FeaturesToolActivity;
import com.zallatia.IJettyService;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Board;
import com.zallatia.bo.CalenderItemDetail;
import com.zallatia.bo.Content;
import com.zallatia.bo.ContentSection;
import com.zallatia.bo.ProgressInfo;
import com.zallatia.bo.SchoolInfo;
import com.zallatia.bo.Slide;
import com.zallatia.bo.StudyClass;
import com.zallatia.bo.Subject;
import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.bo.UserProfile;
import com.zallatia.bo.featuredtools;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.util.ActivationUtil;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconceptModel {

    /**
     * Units accepted by setAvailableSubscribableUnit; each successful call appends one, with no
     * check for an earlier entry with the same id.
     */
    public static List<SubscribableUnit> availableSubscribableUnits = new ArrayList<SubscribableUnit>();
    public static HashMap<Integer, CalenderItemDetail> selectedWeekItems = new HashMap<Integer, CalenderItemDetail>();
    private static final String PRIMARY_VOLUME_NAME = "primary";
    public static IJettyService iJettyService;
    public static String DEVICE_ID;
    /**
     * Captured once when the class loads. month is 1-based because Calendar.MONTH counts from 0,
     * so January gives 1. Neither month nor year moves forward on its own while the process runs.
     */
    private static Calendar _calendar = Calendar.getInstance(Locale.getDefault());
    public static int month = _calendar.get(Calendar.MONTH) + 1;
    public static int year = _calendar.get(Calendar.YEAR);
    public static int noOfRequiredForNextMonth = 1;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; dateDiff divides by it.
     */
    public static int MILLISECONDS_IN_ONE_DAY = 24 * 60 * 60 * 1000;

    public static List<Board> allowedBoards = new ArrayList<Board>();
    /**
     * Syllabi from loaded subscriptions, keyed by the decimal string of the syllabus id;
     * loadAllSubscriptions fills it, and the first syllabus seen for an id wins.
     */
    public static Map<String, Syllabus> availableSyllabiMap = new HashMap<String, Syllabus>();
    public static List<UserProfile> externalProfiles = new ArrayList<UserProfile>();
    public static List<SubscribableUnit> subscriptions = new ArrayList<SubscribableUnit>();

    /**
     * Links a syllabus id string to the id strings of the subscribable units that include it, each
     * unit listed at most once per syllabus. isViewableContentSection and isViewableAssessment
     * walk these lists.
     */
    public static Map<String, List<String>> syllabiSubscriptionsMap = new HashMap<String, List<String>>();
    /**
     * Parsed chapter syllabi keyed by their long id; filled by loadChapterSyllabus and
     * addSyllabusDefinitionsOfId, read by getSyllabusDefinitionsOfId and getChapterIdForSyllabus.
     */
    public static Map<Long, Syllabus> syllabusDefinitions = new HashMap<Long, Syllabus>();
    /**
     * Assessment lists keyed by syllabus id; each load for a syllabus replaces its list, and
     * getAssessmentOfId reads from here.
     */
    public static HashMap<Long, List<Assessment>> syllabusAssessments = new HashMap<Long, List<Assessment>>();

    private static UserProfile userProfile;
    private static SchoolInfo schoolInfo;
    public static Board selectedBoard = null;
    public static Syllabus syllabus;
    public static Syllabus selectedSyllabus;
    public static Syllabus selectedSyllabusDef;
    public static Syllabus testReportTabSelSyllabus;
    public static String testReportTabSelSyllabusID;
    public static boolean isTestSelected;
    public static Assessment assessment;
    public static AssessmentAttempt assessAttempt;

    public static List<String> computedContentDiffForChapters = new ArrayList<String>();
    public static List<String> computedAssessmentDiffForChapters = new ArrayList<String>();
    /**
     * Prefix for every download URL; the loaders append paths such as /mobile/syllabus/ followed
     * by the id and .app.
     */
    public static String remoteServerBaseURL;
    public static Activity currActivity;
    public static int assessAttemptPosition;
    public static SyllabusNode rootNode;

    public static SyllabusNode selectedRootNode;
    public static SyllabusNode selectedChapter;
    /**
     * Flat list to which parseSyllabusXML appends every ContentSection it builds. getSyllabusData
     * swaps in a new empty list before each parse, so the list covers only the last syllabus
     * parsed.
     */
    public static List<ContentSection> contentSections = null;
    public static SyllabusNode selectedLesson;
    public static ContentSection selectedContentSection;
    public static featuredtools featuretool;
    public static int currentFileId;
    public static String masterSessionFilePath;
    /**
     * Primary storage root that the loaders write downloads under; if its target directory cannot
     * be made, they fall back to externalStorageDirSecondary.
     */
    public static String externalStorageDirPrimary;
    public static String externalStorageDirSecondary;
    public static StorageUtils.StorageInfo externalStorageDir1;
    public static String currentSlideName;
    public static String contentIds;
    public static String deviceToken = "2345678";
    public static boolean isNcert = false;
    public static boolean isTestsSelected = false;
    public static boolean isInitialized = false;
    public static HashMap<Integer, CalenderItemDetail> selectedItems = new HashMap<Integer, CalenderItemDetail>();
    public static String monthViewStartDate;
    public static boolean markCompletePressed;
    /**
     * Version directory name passed to IconceptUtil.getVersionFilePath and used in
     * secondary-storage paths by the syllabus and assessment loaders.
     */
    public static String latestVersion = "-1";
    public static int currentSimulationId;
    public static boolean firstActivation = true;
    public static Syllabus ncertSyllabus;
    public static Syllabus mappedNCERTSyllabus;
    public static SyllabusNode selectedNcertChapter;
    public static List<Syllabus> selectedStudyClassSyllabi;
    public static SyllabusNode selectedNCERTRootNode;
    public static Activity activity;
    public static String profileDir;
    public static ContentExtensionContext contentExtensionContext = null;
    public static GestureDetector gestureDetector;
    public static double screenSize;
    public static String TAB_TITLE;
    /**
     * Stays empty until setUserProfile sees the guest email; both viewability checks compare it,
     * ignoring case, with that same literal.
     */
    public static String guestEmailId = "";
    public static String guestdefaultEmailId = "demo@sample-school.example";
    public static String PERCENTILE;
    public static String ICONCEPTSESSIONID;
    public static Long assessmentID;
    public static String assessmentXML;
    public static String exerciseID;
    public static String exerciseXML;
    public static String attemptXML;
    public static Context context;
    public static StudyClass studyClass;
    public static FeaturesToolActivity featuretoolactivity;
    public static String excludedDays;
    public static List<Hashtable<String, String>> assessmentListRows;
    public static final int CURRENT_API_VERSION = Build.VERSION.SDK_INT;
    public static String HASH_PASSWORD = null;

    /**
     * @return the schoolInfo
     */
    public static SchoolInfo getSchoolInfo() {
        return schoolInfo;
    }

    /**
     * @param schoolInfoXML XML string describing study classes, subjects and boards
     */
    public static void setSchoolInfo(String schoolInfoXML) throws Exception {
        CustomLogger.i("IconceptModel","enter setschoolinfo() ");
        // The XML is turned into bytes with the platform default charset and parsed into a DOM.
        // Every studyClass, subject and board element anywhere in the document is read. Each must
        // carry id and name, and a studyClass also needs classNumber; a missing attribute makes
        // getNamedItem return null and the call throws.
        byte[] byteArray = schoolInfoXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder();

        Document doc = docBuilder.parse(bais);

        SchoolInfo si = new SchoolInfo();

        List<StudyClass> studyClasses = new ArrayList<StudyClass>();
        Node item;
        NodeList nodeList = doc.getElementsByTagName("studyClass");

        for (int i = 0; i < nodeList.getLength(); i++) {
            item = nodeList.item(i);
            StudyClass studyClass = new StudyClass();
            studyClass.id = Long
                    .parseLong(item.getAttributes().getNamedItem("id")
                            .getNodeValue());
            studyClass.classNumber = Integer.parseInt(item.getAttributes()
                    .getNamedItem("classNumber").getNodeValue());
            studyClass.name = item.getAttributes().getNamedItem("name")
                    .getNodeValue();
            studyClasses.add(studyClass);
        }

        si.studyClasses = studyClasses;

        List<Subject> subjects = new ArrayList<Subject>();
        nodeList = doc.getElementsByTagName("subject");

        for (int i = 0; i < nodeList.getLength(); i++) {
            item = nodeList.item(i);
            Subject subject = new Subject();
            subject.id = Long
                    .parseLong(item.getAttributes().getNamedItem("id")
                            .getNodeValue());
            subject.name = item.getAttributes().getNamedItem("name")
                    .getNodeValue();
            subjects.add(subject);
        }

        si.subjects = subjects;

        List<Board> boards = new ArrayList<Board>();
        nodeList = doc.getElementsByTagName("board");

        for (int i = 0; i < nodeList.getLength(); i++) {
            item = nodeList.item(i);
            Board board = new Board();
            board.id = Long.parseLong(item.getAttributes().getNamedItem("id")
                    .getNodeValue());
            board.name = item.getAttributes().getNamedItem("name")
                    .getNodeValue();
            boards.add(board);
        }

        si.boards = boards;
        // Published only after all three lists have parsed, so a document that fails midway leaves
        // the previous schoolInfo in place.
        IconceptModel.schoolInfo = si;
    }

    /**
     * Linear search of the school's study classes. Returns null when setSchoolInfo has not run yet
     * or no id matches. readSyllabus and getSyllabusData resolve through this, so a syllabus read
     * before school info is set gets a null studyClass.
     */
    public static StudyClass getStudyClassOfId(long id) {
        if (schoolInfo != null) {
            List<StudyClass> studyClasses = schoolInfo.studyClasses;
            for (StudyClass studyClass : studyClasses) {
                if (studyClass.id == id) {
                    return studyClass;
                }
            }
        }
        return null;
    }

    /**
     * Same linear search over the school's subjects, with null for an unknown id or unset school
     * info.
     */
    public static Subject getSubjectOfId(long id) {
        if (schoolInfo != null) {
            List<Subject> subjects = schoolInfo.subjects;

            for (Subject subject : subjects) {
                if (subject.id == id) {
                    return subject;
                }
            }
        }
        return null;
    }

    /**
     * Compares the decimal string of each unit's long id with suId, so "12" matches id 12 but
     * "012" does not. A null suId returns null without scanning IconceptModel.subscriptions.
     */
    public static SubscribableUnit getSubscriptionOfId(String suId) {
        if (suId != null) {
            List<SubscribableUnit> subscriptions = IconceptModel.subscriptions;
            for (SubscribableUnit subscribableUnit : subscriptions) {
                String idStr = new StringBuilder().append(
                        subscribableUnit.id).toString();
                if (suId.equals(idStr)) {
                    return subscribableUnit;
                }
            }
        }
        return null;
    }

    /**
     * Counts Content items across every lesson of the chapter by adding the size of each content
     * section's contents list. Example: two lessons whose sections hold 3 and 2 contents give 5.
     * Lessons and sections must have non-null lists.
     */
    public static int getNoOfcontentsForChapter(SyllabusNode chapter) {
        List<SyllabusNode> lessons = chapter.children;
        int count = 0;

        for (SyllabusNode syllabusNode : lessons) {
            List<ContentSection> contentSections = syllabusNode.contentSections;

            for (ContentSection contentSection : contentSections) {
                List<Content> contents = contentSection.contents;
                count += contents.size();
            }
        }

        return count;
    }

    /**
     * Scans the current user profile's syllabi and returns the first whose id matches, or null;
     * needs setUserProfile to have run.
     */
    public static Syllabus getSyllabusOfId(long id) {
        Syllabus syllabus = null;
        List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;
        for (Syllabus syllabi1 : syllabi) {
            if (syllabi1.id == id) {
                syllabus = syllabi1;
                break;
            }
        }

        return syllabus;
    }

    /**
     * Takes the list loaded for syllabusId and returns the first assessment whose id equals assId,
     * or null when none matches.
     */
    public static Assessment getAssessmentOfId(long assId, long syllabusId) {
        Assessment assessment = null;

        List<Assessment> assesArray = syllabusAssessments.get(syllabusId);
        for (Assessment assessmentItem : assesArray) {
            if (assessmentItem.getId() == assId) {
                assessment = assessmentItem;
                break;
            }
        }
        return assessment;
    }

    /**
     * Load the chapter syllabi
     *
     * @param chapterSyllabi - - list of strings, syllabus IDs for chapter
     *                       syllabus
     * @throws Exception
     */
    public static void loadChapterSyllabi(List<String> chapterSyllabi)
            throws Exception {
        // Loads each id in order. loadChapterSyllabus catches its own errors, so one bad id does
        // not stop the rest of the list.
        for (String syllabusId : chapterSyllabi) {
            loadChapterSyllabus(syllabusId);
        }
    }

    public static void loadChapterSyllabusAssesments(
            List<String> chapterSyllabiAss) throws Exception {
        // Each id is parsed as a long and its assessment list stored, replacing any earlier list
        // for that syllabus. A non-numeric id throws NumberFormatException and ends the loop.
        for (String syllabusId : chapterSyllabiAss) {
            List<Assessment> asslist = IconceptUtil.parseAssessmentXMLFile(
                    Long.parseLong(syllabusId), IconceptModel.context);

            syllabusAssessments.put(Long.parseLong(syllabusId),
                    asslist);
        }
    }

    public static void addSyllabusDefinitionsOfId(Syllabus syllabus) {
        // Recreates the map if it was set to null, then stores the syllabus under its id,
        // replacing any earlier definition with that id.
        if (syllabusDefinitions == null) {
            syllabusDefinitions = new HashMap<Long, Syllabus>();
        }
        syllabusDefinitions.put(syllabus.id, syllabus);
    }

    public static Syllabus getSyllabusDefinitionsOfId(long id) {

        // While no definitions are loaded, falls back to the single current syllabus field and
        // returns it only when its id matches, otherwise null. Once the map has entries, only the
        // map answers, with null for unknown ids.
        if (syllabusDefinitions.isEmpty()) {
            if (syllabus.id == id) {

                CustomLogger.i(
                        "getSyllabusDefinitionsOfId()",
                        "startChapterDownload from definations  "
                                + syllabus.name + " " + syllabus.name + " " + id);
                return syllabus;
            }
            return null;
        } else {

            return syllabusDefinitions.get(id);
        }

    }

    /**
     * Linear search of the school's boards; null when school info is unset or no board has the id.
     * readSyllabus uses it to resolve boardId.
     */
    public static Board getBoardOfId(long id) {
        if (schoolInfo != null) {
            List<Board> boards = schoolInfo.boards;

            for (Board board : boards) {
                if (board.id == id) {
                    return board;
                }
            }
        }
        return null;
    }

    public static double dateDiff(Date dt1, Date dt2) {
        // The millisecond difference is divided by MILLISECONDS_IN_ONE_DAY in long arithmetic
        // before it becomes a double, so a 36-hour gap gives 1.0 and a 48-hour gap gives 2.0. The
        // result is positive when dt1 is later than dt2.
        double diff = (dt1.getTime() - dt2.getTime())
                / MILLISECONDS_IN_ONE_DAY;

        diff = Math.ceil(diff);

        return diff;
    }

    /**
     * @return the userProfile
     */
    public static UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Android's DateFormat.format renders the date as two-digit day, two-digit month and
     * four-digit year, separated by slashes.
     */
    public static String formatDate(Date value) {
        DateFormat dateFormat = new DateFormat();
        return dateFormat.format("dd/MM/yyyy", value).toString();
    }

    public static void showAlert(String message) {
        // Builds and shows a cancelable dialog on the static context, which must be an Activity
        // context for a dialog window to appear. The Ok button has no listener, so tapping it only
        // dismisses the dialog.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        localBuilder.setTitle("LearnNext");
        localBuilder.setPositiveButton("Ok", null);
        localBuilder.setMessage(message);
        localBuilder.setCancelable(true);
        localBuilder.show();
    }

    public static void setUserProfile(String userProfileXML) throws Exception {
        CustomLogger.i("StudyclassActivity.class","enter setuserprofile");
        // Parses the profile XML with the platform default charset; only the first userProfile
        // element is read.
        byte[] byteArray = userProfileXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder();

        Document doc = docBuilder.parse(bais);

        NodeList profileNodeList = doc.getElementsByTagName("userProfile");

        // A document without a userProfile element returns early and leaves the existing profile
        // untouched.
        if (profileNodeList == null || profileNodeList.getLength() == 0) {
            return;
        }

        Node profileNode = profileNodeList.item(0);
        UserProfile up = new UserProfile();
        Node idNode = profileNode.getAttributes().getNamedItem("id");
        if (idNode != null) {
            up.userId = profileNode.getAttributes().getNamedItem("id")
                    .getNodeValue();
        }

        // When both attributes are present, userId overrides the value taken from id.
        idNode = profileNode.getAttributes().getNamedItem("userId");
        if (idNode != null) {
            up.userId = profileNode.getAttributes().getNamedItem("userId")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("userName");
        if (idNode != null) {
            up.userName = profileNode.getAttributes().getNamedItem("userName")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("firstName");
        if (idNode != null) {
            up.firstName = profileNode.getAttributes().getNamedItem("firstName")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("lastName");
        if (idNode != null) {
            up.lastName = profileNode.getAttributes().getNamedItem("lastName")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("usertype");
        if (idNode != null) {
            up.userType = profileNode.getAttributes().getNamedItem("usertype")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("deviceId");
        if (idNode != null) {
            up.deviceId = profileNode.getAttributes().getNamedItem("deviceId")
                    .getNodeValue();
        }

        // Boolean.parseBoolean gives true only for "true", in any case; any other value leaves the
        // profile unlocked.
        idNode = profileNode.getAttributes().getNamedItem("locked");
        if (idNode != null) {
            up.locked = Boolean.parseBoolean(profileNode.getAttributes()
                    .getNamedItem("locked").getNodeValue());
        }


        idNode = profileNode.getAttributes().getNamedItem("emailId");
        if (idNode != null) {
            up.emailId = profileNode.getAttributes()
                    .getNamedItem("emailId").getNodeValue();
            // guestEmailId is set only for the guest email, compared ignoring case; a non-guest
            // login leaves whatever value guestEmailId held before.
            if (idNode.getNodeValue().equalsIgnoreCase("demo@sample-school.example")) {
                guestEmailId = up.emailId;
            }


        }

        idNode = profileNode.getAttributes().getNamedItem("password");
        if (idNode != null) {
            up.password = profileNode.getAttributes()
                    .getNamedItem("password").getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("mobile");
        if (idNode != null) {
            up.mobile = profileNode.getAttributes().getNamedItem("mobile")
                    .getNodeValue();
        }

        idNode = profileNode.getAttributes().getNamedItem("studyClassId");
        if (idNode != null) {
            up.studyClassId = profileNode.getAttributes()
                    .getNamedItem("studyClassId").getNodeValue();
        }


        Node item;
        // Reads every subscribableUnit element in the document. Units that are not offline are
        // kept as they are.
        NodeList nodeList = doc.getElementsByTagName("subscribableUnit");
        for (int i = 0; i < nodeList.getLength(); i++) {
            item = nodeList.item(i);
            SubscribableUnit subscribableUnit = readSubscribableUnit(item);

            // Offline units must pass ActivationUtil.isValidActivation. It gets the profile's
            // userId and deviceId, the unit's id, request code and confirmation code, and the day
            // count DU.getDifferenceDays returns for the expiry date against
            // DU.getActivationRefDate(). A failing unit is logged and dropped. userId must be
            // numeric by this point, or Long.parseLong throws and the profile is not set.
            if(subscribableUnit.isOffline) {
                int expiryDays = DU.getDifferenceDays(subscribableUnit.expiryDate, DU.getActivationRefDate());

                boolean isValid = ActivationUtil.isValidActivation(Long.parseLong(up.userId),
                        subscribableUnit.id, up.deviceId,  expiryDays,
                        subscribableUnit.requestCode, subscribableUnit.confirmationCode);


                if(! isValid) {
                    CustomLogger.i("IconceptModel.class", subscribableUnit.id + " SU is not Valid");
                    continue;
                 }
            }

            up.userSubscriptions.add(subscribableUnit);
        }

        // subscriptions starts as a copy of the user's own units; mergeExternalProfiles later
        // appends card units to it, while userSubscriptions keeps only the user's own.
        up.subscriptions.addAll(up.userSubscriptions);

       CustomLogger.i("IconceptModel.class", "User su size" + up.userSubscriptions.size());


        // The profile is replaced only after parsing and validation finish, so an exception midway
        // keeps the previous profile.
        IconceptModel.userProfile = up;
    }

    public static void clearUserProfile() {
        IconceptModel.userProfile = null;
    }

    /**
     * Removes only the first profile whose path equals the given one; profiles with a null path
     * are never matched.
     */
    public static void removeExternalProfileOfPath(String path) {
        List<UserProfile> profiles = externalProfiles;

        for (Iterator<UserProfile> iterator = profiles.iterator(); iterator
                .hasNext(); ) {
            UserProfile userProfile = iterator.next();
            if (userProfile.path != null && userProfile.path.equals(path)) {
                iterator.remove();
                break;
            }
        }
    }

    public static void addExternalProfile(String userProfileXML, String path)
            throws Exception {
        // Drops every existing profile with the same path before parsing, so re-adding a card
        // replaces its entry. If the new XML has no userProfile element, the old entry is still
        // gone and nothing takes its place.
        List<UserProfile> profiles = externalProfiles;

        for (Iterator<UserProfile> iterator = profiles.iterator(); iterator
                .hasNext(); ) {
            UserProfile userProfile = iterator.next();
            if (userProfile.path != null && path != null
                    && userProfile.path.equals(path)) {
                iterator.remove();
            }
        }

        UserProfile up = new UserProfile();

        byte[] byteArray = userProfileXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder();

        Document doc = docBuilder.parse(bais);

        NodeList profileNodeList = doc.getElementsByTagName("userProfile");

        if (profileNodeList == null || profileNodeList.getLength() == 0) {
            return;
        }

        Node profileNode = profileNodeList.item(0);

        Node idNode = profileNode.getAttributes().getNamedItem("id");
        if (idNode != null) {
            up.cardIdInServer = profileNode.getAttributes().getNamedItem("id")
                    .getNodeValue();
        }

        // sdcardId is read without a presence check, so the element must carry it. It is also the
        // device value passed to the activation checks below.
        up.sdcardId = profileNode.getAttributes().getNamedItem("sdcardId")
                .getNodeValue();

        idNode = profileNode.getAttributes().getNamedItem("locked");
        if (idNode != null) {
            up.locked = Boolean.parseBoolean(profileNode.getAttributes()
                    .getNamedItem("locked").getNodeValue());
        }
        up.path = path;
        up.profileXML = userProfileXML;

        Node item;
        NodeList nodeList = doc.getElementsByTagName("subscribableUnit");
        for (int i = 0; i < nodeList.getLength(); i++) {
            item = nodeList.item(i);
            SubscribableUnit subscribableUnit = readSubscribableUnit(item);

            // Offline card units are validated against the card's server id and sdcardId, not the
            // user's; cardIdInServer must be numeric here. Invalid units are dropped silently.
            if(subscribableUnit.isOffline) {
                int expiryDays = DU.getDifferenceDays(subscribableUnit.expiryDate, DU.getActivationRefDate());

                boolean isValid = ActivationUtil.isValidActivation(Long.parseLong(up.cardIdInServer),
                        subscribableUnit.id, up.sdcardId,  expiryDays,
                        subscribableUnit.requestCode, subscribableUnit.confirmationCode);

                if(!isValid) {
                    continue;
                }
            }

            up.subscriptions.add(subscribableUnit);
        }

        // Added even when locked; the lock is honoured only later, by mergeExternalProfiles.
        externalProfiles.add(up);
    }

    /**
     * Appends the units of every unlocked external profile to the current user's subscriptions.
     * userProfile must be set. Nothing removes earlier merges, so calling this twice adds the same
     * units twice.
     */
    public static void mergeExternalProfiles() {
        List<UserProfile> extProfiles = externalProfiles;
        for (UserProfile up : extProfiles) {
            if (!up.locked) {
                List<SubscribableUnit> subscriptions = up.subscriptions;
                userProfile.subscriptions.addAll(up.subscriptions);
            }
        }
    }

    /**
     * Same string-form id comparison as getSubscriptionOfId, over the units accepted by
     * setAvailableSubscribableUnit; suId must not be null.
     */
    public static SubscribableUnit getAvailableSubscribableUnit(String suId) {
        List<SubscribableUnit> availableSus = IconceptModel.availableSubscribableUnits;
        for (SubscribableUnit subscribableUnit : availableSus) {
            String idStr = new StringBuilder().append(
                    subscribableUnit.id).toString();
            if (suId.equals(idStr)) {
                return subscribableUnit;
            }
        }
        return null;
    }


    /**
     * sets available subscribable units
     *
     * @param subscribablePkgXML 	XML String of AvailableSubscribableUnit
     * @param subscribableUnitId	ID of requested subscribable unit
     */

    public static SubscribableUnit setAvailableSubscribableUnit(
            String subscribablePkgXML, long subscribableUnitId) {

        // Parses a signed package and checks its signature. It then reads the first
        // subscribableUnit element, requires its id to equal subscribableUnitId, and attaches
        // syllabi, allowed sections and assessments. A parse failure is printed and returns null,
        // as does any failed check.
        byte[] byteArray = subscribablePkgXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        Document doc = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = docBuilder.parse(bais);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc == null) {
            return null;
        }

        // The signed body is the raw text between the opening signedDocument tag and the signature
        // element. The string must begin exactly with "<signedDocument>" and contain "<signature
        // value=", or substring throws StringIndexOutOfBoundsException out of this method. The
        // document counts as valid only when IconceptUtil.isValidDocument returns 0.
        String docXMLStr = subscribablePkgXML.substring("<signedDocument>".length(),
                        subscribablePkgXML.indexOf("<signature value="));

        int isValidDoc =  IconceptUtil.isValidDocument(doc, docXMLStr);
        if(isValidDoc != 0) {
            CustomLogger.i("IconceptModel", "Not a valid document");
            return null;
        }

        NodeList subscribableUnitNodeList = doc
                .getElementsByTagName("subscribableUnit");

        Node subscribableUnitNode = null;
        if (subscribableUnitNodeList.getLength() < 1) {
            return null;
        }

        subscribableUnitNode = subscribableUnitNodeList.item(0);

        SubscribableUnit subscUnit = readSubscribableUnit(subscribableUnitNode);
        // A package naming a different unit than the one requested returns null, so a file stored
        // under the wrong id is not registered.
        if (subscUnit.id != subscribableUnitId) {
            return null;
        }

        String suIdStr = new StringBuilder().append(subscribableUnitId).toString();

        NodeList syllabiNodeList = doc.getElementsByTagName("syllabus");
        for (int i = 0; i < syllabiNodeList.getLength(); i++) {
            Node syllabusNode = syllabiNodeList.item(i);
            Syllabus s = readSyllabus(syllabusNode);
            subscUnit.syllabi.add(s);

            // Records the reverse link from syllabus to unit in the shared
            // syllabiSubscriptionsMap. The contains check keeps a unit from being listed twice
            // when the same package loads again.
            List<String> subscriptionsIds = IconceptModel.syllabiSubscriptionsMap
                    .get(new StringBuilder().append(s.id).toString());
            if (subscriptionsIds == null) {
                subscriptionsIds = new ArrayList<String>();
                IconceptModel.syllabiSubscriptionsMap.put(new StringBuilder()
                        .append(s.id).toString(), subscriptionsIds);
            }

            if (!subscriptionsIds.contains(suIdStr)) {
                subscriptionsIds.add(suIdStr);
            }
        }

        // Each sections element maps a syllabus id to the content-section ids carried by its child
        // nodes. A later sections element for the same syllabus replaces the earlier list in
        // allowedSectionsMap.
        NodeList sectionsList = doc.getElementsByTagName("sections");
        for (int i = 0; i < sectionsList.getLength(); i++) {
            Node sectionsNode = sectionsList.item(i);
            String syllabusId = sectionsNode.getAttributes()
                    .getNamedItem("syllabusId").getNodeValue();
            NodeList sectionNodeList = sectionsNode.getChildNodes();

            List<String> sectionArrayList = new ArrayList<String>();
            subscUnit.allowedSectionsMap.put(syllabusId, sectionArrayList);
            for (int j = 0; j < sectionNodeList.getLength(); j++) {
                Node sectionNode = sectionNodeList.item(j);
                String contentSectionId = sectionNode.getAttributes()
                        .getNamedItem("id").getNodeValue();
                sectionArrayList.add(contentSectionId);
            }
        }

        // Assessment elements are gathered from the whole document, not only from under the
        // subscribableUnit element.
        NodeList assessmentsList = doc.getElementsByTagName("assessment");
        for (int i = 0; i < assessmentsList.getLength(); i++) {
            Node assessmentNode = assessmentsList.item(i);
            Assessment assessment = readAssessment(assessmentNode);
            subscUnit.assessments.add(assessment);
        }
        IconceptModel.availableSubscribableUnits.add(subscUnit);

        return subscUnit;
    }

    /**
     * Same pipeline as setAvailableSubscribableUnit, but it reads the package from a file, gzip or
     * plain, and adds the result to IconceptModel.subscriptions instead of the available list.
     * Failures return silently after logging, so callers cannot tell whether the unit was added.
     */
    public static void setSubscribableUnit(File suPkgPath, long subscribableUnitId) {
        String subscribablePkgXML = null;

        try {
            subscribablePkgXML = fetchData(suPkgPath);
            if (subscribablePkgXML == null) {
                return;
            }
        } catch (Exception e) {
            CustomLogger.e("IconceptModel.Class", "setSubscribableUnit 1", e);
            return;
        }

        byte[] byteArray = subscribablePkgXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        Document doc = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = docBuilder.parse(bais);
        } catch (Exception e) {
            CustomLogger.e("IconceptModel.Class", "setSubscribableUnit 2", e);
        }

        if (doc == null) {
            return;
        }

        // Same signed-body slicing as setAvailableSubscribableUnit; a file without the signature
        // element makes substring throw out of this method.
        String docXMLStr = subscribablePkgXML.substring("<signedDocument>".length(),
                        subscribablePkgXML.indexOf("<signature value="));
        int isValidDoc =  IconceptUtil.isValidDocument(doc, docXMLStr);
        if(isValidDoc != 0) {
            CustomLogger.i("IconceptModel", "Not a valid document");
            return;
        }

        NodeList subscribableUnitNodeList = doc.getElementsByTagName("subscribableUnit");

        Node subscribableUnitNode = null;
        if (subscribableUnitNodeList.getLength() < 1) {
            return;
        }

        subscribableUnitNode = subscribableUnitNodeList.item(0);

        SubscribableUnit subscUnit = readSubscribableUnit(subscribableUnitNode);
        if (subscUnit.id != subscribableUnitId) {
            return;
        }

        String suIdStr = new StringBuilder().append(subscribableUnitId).toString();

        NodeList syllabiNodeList = doc.getElementsByTagName("syllabus");
        for (int i = 0; i < syllabiNodeList.getLength(); i++) {
            Node syllabusNode = syllabiNodeList.item(i);
            Syllabus s = readSyllabus(syllabusNode);
            subscUnit.syllabi.add(s);

            // Keys are built by string concatenation here and with StringBuilder in
            // setAvailableSubscribableUnit. Both give the plain decimal id, so the two methods
            // share map entries.
            List<String> subscriptionsIds = IconceptModel.syllabiSubscriptionsMap.get("" + s.id);
            if (subscriptionsIds == null) {
                subscriptionsIds = new ArrayList<String>();
                IconceptModel.syllabiSubscriptionsMap.put("" + s.id, subscriptionsIds);
            }

            if (!subscriptionsIds.contains(suIdStr)) {
                subscriptionsIds.add(suIdStr);
            }
        }

        NodeList sectionsList = doc.getElementsByTagName("sections");
        for (int i = 0; i < sectionsList.getLength(); i++) {
            Node sectionsNode = sectionsList.item(i);
            String syllabusId = sectionsNode.getAttributes().getNamedItem("syllabusId").getNodeValue();
            NodeList sectionNodeList = sectionsNode.getChildNodes();

            List<String> sectionArrayList = new ArrayList<String>();
            subscUnit.allowedSectionsMap.put(syllabusId, sectionArrayList);
            for (int j = 0; j < sectionNodeList.getLength(); j++) {
                Node sectionNode = sectionNodeList.item(j);
                String contentSectionId = sectionNode.getAttributes().getNamedItem("id").getNodeValue();
                sectionArrayList.add(contentSectionId);
            }
        }

        NodeList assessmentsList = doc.getElementsByTagName("assessment");
        for (int i = 0; i < assessmentsList.getLength(); i++) {
            Node assessmentNode = assessmentsList.item(i);
            Assessment assessment = readAssessment(assessmentNode);
            subscUnit.assessments.add(assessment);
        }

        // Appended without a duplicate check; loadAllSubscriptions later reads these units to
        // build availableSyllabiMap and allowedBoards.
        IconceptModel.subscriptions.add(subscUnit);

        return;
    }

    /**
     * get ProgressInfo of the slide matching the given title, or of the slide
     * containing the given progress frame when no title is passed
     *
     * @return ProgressInfo
     */
    public static ProgressInfo getProgressInfo(String title, int progress) {
        // Frame positions are 1-based, so a progress of 0 is raised to 1, which selects the first
        // slide when matching by frame.
        if (progress == 0) {
            progress = 1;
        }

        ProgressInfo pi = null;
        Content content;
        ContentSection cs = IconceptModel.selectedContentSection;
        List<Content> contents = cs.contents;

        int totalFramesSoFar = 0;
        int prevLength = 0;
        boolean specialCS = false;

        // Flash-card and simulation sections count one frame per slide, so progress there acts as
        // a 1-based slide number across the section.
        if (IconceptModel.selectedContentSection.sectionType == ContentSection.SectionType.Flash_Card
                || IconceptModel.selectedContentSection.sectionType == ContentSection.SectionType.Simulation) {
            specialCS = true;
        }

        // i numbers slides one after another across every content of the section: two contents of
        // 3 slides each give slides 1 to 6. Titles built below carry this number.
        int i = 0;
        for (Content content2 : contents) {
            List<Slide> slides = content2.slides;
            String prevSceneName = null;
            for (Slide slideInfo : slides) {
                i++;
                // frames covered by all slides before this one
                int framesBeforeSlide = totalFramesSoFar;
                // prevLength records where the current scene began: when the scene name changes,
                // it takes the frame count before this slide. With slides in scenes A(10), A(20),
                // B(5), the first two get prevLength 0 and the third gets 30.
                if (!slideInfo.sceneName.equals(prevSceneName)) {
                    prevLength = framesBeforeSlide;
                    prevSceneName = slideInfo.sceneName;
                }
                totalFramesSoFar += specialCS ? 1 : slideInfo.length;
                String currSlideTitle;
                // Built titles look like "3. Intro". A blank or missing title falls back to "3.
                // Slide No. 3", or to the Problem No. form in NCERT mode.
                if (!IconceptModel.isNcert) {
                    currSlideTitle = i
                            + ". "
                            + (slideInfo.title != null
                            && !slideInfo.title.equals("") ? slideInfo.title
                            : "Slide No. " + i);
                } else {
                    currSlideTitle = i
                            + ". "
                            + (slideInfo.title != null
                            && !slideInfo.title.equals("") ? slideInfo.title
                            : "Problem No. " + i);
                }
                // With a title, only an exact match on the built string ends the search. Frame
                // totals still advance for skipped slides, so framesBeforeSlide stays correct.
                // Without a title, the first slide whose cumulative end reaches progress is
                // chosen.
                if (title != null) {
                    CustomLogger.i("IconceptModel","current slide title:"+currSlideTitle);
                    System.out.println("title:"+title);
                    CustomLogger.i("IconceptModel","title:"+title);
                    System.out.println(title.equals(currSlideTitle));
                    if (!currSlideTitle.equals(title)) {
                        continue;
                    }
                } else {
                    if (progress > totalFramesSoFar) {
                        continue;
                    }
                }
                content = content2;
                pi = new ProgressInfo();
                pi.fileId = (content.isCopyOf_id != -1) ? content.isCopyOf_id : content.id;
                pi.sceneName = slideInfo.sceneName;
                pi.slideID = slideInfo.id;
                // startFrame and endFrame are cumulative positions in the whole section, not the
                // slide's own frames: lengths 10 then 20 give 11 to 31 for the second slide.
                pi.startFrame = framesBeforeSlide + 1;
                pi.endFrame = pi.startFrame + slideInfo.length;
                currentSlideName = currSlideTitle;
                pi.title = slideInfo.title;

                if (!specialCS) {
                    // Without a title, frameNo is the offset into the slide added to that slide's
                    // own startFrame. With lengths 10 and 20 and progress 15, the offset is 5, so
                    // frameNo is startFrame + 4. With a title, frameNo is just the slide's
                    // startFrame. Special sections also record the slide number.
                    pi.frameNo = (title != null ? slideInfo.startFrame : (progress - framesBeforeSlide) + slideInfo.startFrame - 1);
                    pi.prevLength = prevLength;
                } else {
                    pi.frameNo = slideInfo.startFrame;
                    pi.slideNumber = i;

                }
                return pi;
            }
        }
        // Stays null when no slide matches, for example when progress is past the section's total
        // frames or the title is not one of the built titles.
        return pi;
    }

    public static ProgressInfo getProgressDetail(int progress) {
        return getProgressInfo(null, progress);
    }

    public static ProgressInfo getSlideDetail(String title) {
        return getProgressInfo(title, 0);
    }

    /**
     * Numbers slides across every content of the selected section, as getProgressInfo does. In
     * NCERT mode every entry takes the Problem No. form whatever the slide title. Otherwise a
     * blank or missing title becomes "n. Slide No. n".
     */
    public static List<String> getSlideTitleList() {
        Content content;
        ContentSection cs = IconceptModel.selectedContentSection;
        List<Content> contents = cs.contents;

        int i = 1;
        List<String> slideTitleList = new ArrayList<String>();
        for (Content content2 : contents) {
            content = content2;

            List<Slide> slides = content.slides;
            for (Slide slideInfo : slides) {
                int y = i++;
                if (IconceptModel.isNcert) {
                    slideTitleList.add(y + ". Problem No. " + y);
                    continue;
                }
                if (slideInfo.title == null || slideInfo.title.equals("")) {
                    slideTitleList.add(y + ". Slide No. " + y);
                    continue;
                }
                slideTitleList.add(y + ". " + slideInfo.title);
            }
        }
        return slideTitleList;
    }

    /**
     * Searches the flat contentSections list from the last getSyllabusData call; the int id widens
     * to long for the comparison, and the result is null when no section matches.
     */
    public static ContentSection getContentSectionForGivenId(int id) {
        ContentSection cs = null;
        for (ContentSection content : IconceptModel.contentSections) {
            if (content.id == id) {
                cs = content;
                break;
            }
        }

        return cs;
    }

    /**
     * Example: 3725 seconds gives 1 hour, 2 minutes, 5 seconds and returns " 01:02:05", with a
     * leading space. -65 gives "- 01:05". The hours field appears only when nonzero, and every
     * field is padded to two digits.
     */
    public static String formatDuration(int durationInSeconds) {
        String duration = "";

        String negativeSign = " ";
        if (durationInSeconds < 0) {
            durationInSeconds = durationInSeconds * -1;
            negativeSign = "- ";
        }

        double secs = durationInSeconds;
        double hrs = Math.floor(secs / 3600);
        secs = secs % 3600;
        double mins = Math.floor(secs / 60);
        secs = Math.ceil(secs % 60);

        if (secs == 60) {
            secs = 0;
            mins += 1;
        }

        if (hrs > 0) {
            duration = duration
                    + (((int) hrs > 9) ? (int) hrs : ("0" + (int) hrs)) + ":";
        }

        duration = duration
                + (((int) mins > 9) ? (int) mins : ("0" + (int) mins)) + ":";

        duration = duration
                + (((int) secs > 9) ? (int) secs : ("0" + (int) secs));

        return negativeSign + duration;
    }

    /**
     * Reads attributes only; callers fill syllabi, sections and assessments. A missing attribute
     * leaves the SubscribableUnit default in place. A type other than exactly "Paid" becomes
     * Trial. A present id must be numeric, or Long.parseLong throws.
     */
    public static SubscribableUnit readSubscribableUnit(Node item) {
        SubscribableUnit subscribableUnit = new SubscribableUnit();

        Node idNode = item.getAttributes().getNamedItem("id");
        if (idNode != null) {
            subscribableUnit.id = Long.parseLong(idNode
                    .getNodeValue());
        }

        Node nameNode = item.getAttributes().getNamedItem("name");
        if (nameNode != null) {
            subscribableUnit.name = nameNode
                    .getNodeValue();
        }

        Node typeNode = item.getAttributes().getNamedItem("type");
        if (typeNode != null) {
            subscribableUnit.type = typeNode.getNodeValue().equals("Paid") ?
                    SubscribableUnit.Type.Paid : SubscribableUnit.Type.Trial;
        }

        Node hasAllContentNode = item.getAttributes().getNamedItem("hasAllContent");
        if (hasAllContentNode != null) {
            subscribableUnit.hasAllContent = Boolean
                    .parseBoolean(hasAllContentNode.getNodeValue());
        }

        Node hasAllTestNode = item.getAttributes().getNamedItem("hasAllTest");
        if (hasAllTestNode != null) {
            subscribableUnit.hasAllTest = Boolean
                    .parseBoolean(hasAllTestNode.getNodeValue());
        }

        // Dates use a day/month/year-hour:minute:second pattern. A parse failure is logged and
        // leaves the date unset instead of failing the whole unit.
        Node startDateNode = item.getAttributes().getNamedItem("startDate");
        if (startDateNode != null) {
            try {
                subscribableUnit.startDate = DU.parse(startDateNode
                        .getNodeValue(), "dd/MM/yyyy-HH:mm:ss");
            } catch (Exception e) {
                CustomLogger.e("readSubscribableUnit()", "startDateNode Exception", e);
            }
        }

        Node expiryDateNode = item.getAttributes().getNamedItem("endDate");
        if (expiryDateNode != null) {
            try {
                subscribableUnit.expiryDate = DU.parse(expiryDateNode
                        .getNodeValue(), "dd/MM/yyyy-HH:mm:ss");
            } catch (Exception e) {
                CustomLogger.e("readSubscribableUnit()", "expiryDateNode Exception", e);
            }
        }

        // offline marks units that setUserProfile and addExternalProfile run through
        // ActivationUtil before accepting them.
        Node offlineNode = item.getAttributes().getNamedItem("offline");
        if (offlineNode != null) {
            subscribableUnit.isOffline = Boolean
                    .parseBoolean(offlineNode.getNodeValue());
        }

        Node arcNode = item.getAttributes().getNamedItem("requestCode");
        if (arcNode != null) {
            subscribableUnit.requestCode = arcNode.getNodeValue();
        }

        Node confCodeNode = item.getAttributes().getNamedItem("confirmationCode");
        if (confCodeNode != null) {
            subscribableUnit.confirmationCode = confCodeNode.getNodeValue();
        }

        return subscribableUnit;
    }

    /**
     * True when some unit linked to the syllabus is current for the user and either grants all
     * content or lists this section id for the syllabus. Current means the profile holds a unit
     * with that id whose expiry date gives a non-negative DU.getDifferenceDays against now; the
     * guest email skips this test. The syllabus needs an entry in syllabiSubscriptionsMap, and
     * each listed unit must resolve through getSubscriptionOfId.
     */
    public static boolean isViewableContentSection(Syllabus s, ContentSection cs) {
        String syllabusId = new StringBuilder().append(s.id)
                .toString();
        String contentSectionId = new StringBuilder()
                .append(cs.id).toString();
        List<String> subscribableUnits = syllabiSubscriptionsMap
                .get(syllabusId);
        for (String subscribableUnitId : subscribableUnits) {
            List<SubscribableUnit> profileUnits = IconceptModel.getUserProfile()
                    .getSubscriptionsOfId(subscribableUnitId);

            boolean validSU = false;
            if (!IconceptModel.guestEmailId.equalsIgnoreCase("demo@sample-school.example")) {
                for (SubscribableUnit profileUnit : profileUnits) {
                    if (profileUnit.expiryDate != null
                            && DU.getDifferenceDays(profileUnit.expiryDate, new Date()) >= 0) {
                        validSU = true;
                        break;
                    }
                }
            } else {
                validSU = true;
            }

            if (!validSU) {
                continue;
            }
            // The grants are read from the parsed package in IconceptModel.subscriptions, while
            // the expiry check above used the profile's own copy of the unit.
            SubscribableUnit actualUnit = IconceptModel
                    .getSubscriptionOfId(subscribableUnitId);
            if (actualUnit.hasAllContent) {
                return true;
            }
            List<String> allowedSectionIds = actualUnit.allowedSectionsMap
                    .get(syllabusId);
            if (allowedSectionIds != null
                    && allowedSectionIds.contains(contentSectionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same walk as isViewableContentSection, using hasAllTest and the unit's own assessment list
     * instead of sections. No branch here sets validSU for the guest email, so with guestEmailId
     * equal to that literal every unit is skipped and the result is false.
     */
    public static boolean isViewableAssessment(long syllId, Assessment assessment) {
        String syllabusId = new StringBuilder().append(syllId).toString();
        String assessmentId = new StringBuilder()
                .append(assessment.getId()).toString();
        List<String> subscribableUnitsList = syllabiSubscriptionsMap
                .get(syllabusId);
        for (String subscribableUnitId : subscribableUnitsList) {
            List<SubscribableUnit> profileUnits = IconceptModel.getUserProfile()
                    .getSubscriptionsOfId(subscribableUnitId);

            boolean validSU = false;
            if (!IconceptModel.guestEmailId.equalsIgnoreCase("demo@sample-school.example")) {

                for (SubscribableUnit profileUnit : profileUnits) {
                    if (profileUnit.expiryDate != null
                            && DU.getDifferenceDays(profileUnit.expiryDate, new Date()) >= 0) {
                        validSU = true;
                        break;
                    }
                }
            }

            if (!validSU) {
                continue;
            }
            SubscribableUnit actualUnit = IconceptModel
                    .getSubscriptionOfId(subscribableUnitId);
            if (actualUnit.hasAllTest) {
                return true;
            }

            if (actualUnit.getAssessmentOfId(assessmentId) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for any element not named assessment. Numeric attributes are parsed when
     * present and throw on malformed values. difficultyLevel is read without a presence check, so
     * the element must carry it.
     */
    public static Assessment readAssessment(Node node) {
        if (!node.getNodeName().equals("assessment")) {
            return null;
        }
        Assessment assessment = new Assessment();
        Node syllabusIdNode = node.getAttributes().getNamedItem("syllabusId");
        if (syllabusIdNode != null) {
            assessment.setSyllabusID(Long.parseLong(syllabusIdNode
                    .getNodeValue()));
        }
        Node idNode = node.getAttributes().getNamedItem("id");
        if (idNode != null) {

            assessment.setId(Long.parseLong((idNode.getNodeValue())));
        }
        Node nameNode = node.getAttributes().getNamedItem("name");
        if (nameNode != null) {
            assessment.setName(nameNode.getNodeValue());
        }

        Node durationNode = node.getAttributes().getNamedItem("duration");
        if (durationNode != null) {
            assessment.setDuration(Integer.parseInt(durationNode
                    .getNodeValue()));
        }
        Node totalMarksNode = node.getAttributes()
                .getNamedItem("totalMarks");
        if (totalMarksNode != null) {
            assessment.setMarks(Double.parseDouble(totalMarksNode
                    .getNodeValue()));
        }

        Node totalQuesNode = node.getAttributes().getNamedItem(
                "totalQuestions");
        if (totalQuesNode != null) {
            assessment.setTotalQuestions(Integer.parseInt(totalQuesNode
                    .getNodeValue()));
        }

        Node syllabusNameNode = node.getAttributes().getNamedItem("syllabusName");
        if (syllabusNameNode != null) {
            assessment.setSyllabusName(syllabusNameNode.getNodeValue());
        }

        Node difficultyLevelNode = node.getAttributes().getNamedItem("difficultyLevel");
        assessment.setDifficultyLevel(difficultyLevelNode.getNodeValue());

        // Lesson and Standard match in any case; every other type value becomes Custom. A missing
        // type attribute leaves the default.
        Node typeNode = node.getAttributes().getNamedItem("type");
        if (typeNode != null) {

            if (typeNode.getNodeValue().equalsIgnoreCase("Lesson")) {
                assessment.setType(Assessment.AssessmentType.Lesson);
            } else if (typeNode.getNodeValue().equalsIgnoreCase("Standard")) {
                assessment.setType(Assessment.AssessmentType.Standard);
            } else {
                assessment.setType(Assessment.AssessmentType.Custom);
            }

        }


        // Only "true", in any case, marks the assessment system-evaluated; any other value clears
        // the flag, and a missing attribute leaves the default.
        Node isSystemEvaluatedNode = node.getAttributes().getNamedItem("isSystemEvaluated");
        if (isSystemEvaluatedNode != null) {
            if ("true".equalsIgnoreCase(isSystemEvaluatedNode.getNodeValue())) {
                assessment.setSystemEvaluated(true);
            } else {
                assessment.setSystemEvaluated(false);
            }
        }

        return assessment;
    }

    /**
     * @param item
     * @return
     */
    public static Syllabus readSyllabus(Node item) {
        // studyClassId, subjectId and boardId are resolved through schoolInfo, so unknown ids or
        // unset school info leave those references null instead of failing; ids that are present
        // must be numeric.
        Syllabus syllabus = new Syllabus();

        Node idNode = item.getAttributes().getNamedItem("id");
        if (idNode != null) {
            syllabus.id = Long.parseLong(idNode
                    .getNodeValue());
        }

        Node studyClassIdNode = item.getAttributes().getNamedItem(
                "studyClassId");
        if (studyClassIdNode != null) {
            syllabus.studyClass = IconceptModel.getStudyClassOfId(Long
                    .parseLong(studyClassIdNode.getNodeValue()));
        }

        Node subjectIdNode = item.getAttributes().getNamedItem("subjectId");
        if (subjectIdNode != null) {
            syllabus.subject = IconceptModel.getSubjectOfId(Long
                    .parseLong(subjectIdNode.getNodeValue()));
        }

        Node boardIdNode = item.getAttributes().getNamedItem("boardId");
        if (boardIdNode != null) {
            syllabus.board = IconceptModel.getBoardOfId(Long
                    .parseLong(boardIdNode.getNodeValue()));
        }

        Node isNCERTNode = item.getAttributes().getNamedItem("isNCERT");
        if (isNCERTNode != null) {
            syllabus.isNCERT = Boolean.parseBoolean(isNCERTNode
                    .getNodeValue());
        }

        Node nameNode = item.getAttributes().getNamedItem("name");
        if (nameNode != null) {
            syllabus.name = nameNode.getNodeValue();
        }

        Node signatureNode = item.getAttributes().getNamedItem("signature");
        if (signatureNode != null) {
            syllabus.signature = signatureNode.getNodeValue();
        }

        return syllabus;
    }

    /**
     * false picks the regular current syllabus and true picks the NCERT one; both are set by
     * setSyllabus.
     */
    public static Syllabus getSyllabus(boolean isNCERT) {
        return !isNCERT ? IconceptModel.syllabus : ncertSyllabus;
    }

    /**
     * Fetching Data from .app file
     *
     * @param filePath
     * @return
     * @throws Exception
     */

    public static String fetchData(String filePath) throws Exception {

        // Checks the first two bytes to choose between gzip and plain reading; both paths return
        // null for a missing file.
        File f = new File(filePath);

        return (checkGZipFormat(f)) ? fetchGZipData(f) : fetchData(f);
    }

    public static boolean checkGZipFormat(File file) {

        // Reads two bytes; if the file cannot be opened or holds fewer bytes, the rest stay zero
        // and the check fails. A gzip file starts 0x1f 0x8b, and combining these low byte first
        // gives 0x8b1f, which is GZIPInputStream.GZIP_MAGIC. Masking with 0xff keeps 0x8b,
        // negative as a Java byte, from spreading sign bits.
        byte[] bFile = new byte[2];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            try {
                fileInputStream.read(bFile);
            } finally {
                fileInputStream.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        // Read the first two byte block value and convert it into Integer
        // format
        int head = ((bFile[0] & 0xff) | ((bFile[1] << 8) & 0xff00));

        // Check the Little endian magic number
        return (GZIPInputStream.GZIP_MAGIC == head);
    }

    /**
     * A missing file returns null with a warning. Otherwise the opened stream goes to
     * fetchData(InputStream), which closes it.
     */
    public static String fetchData(File f) throws Exception {
        String s = null;

        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            s = fetchData(fis);
        } else {
            CustomLogger.w("IConceptModel:fetchData", "FileNotFound:"
                    + f.getAbsolutePath());
        }
        return s;
    }

    /**
     * @param fis
     * @return
     * @throws Exception
     */
    public static String fetchData(InputStream fis) throws Exception {
        // Reads while available() reports bytes, which for a FileInputStream is the remaining file
        // length, and decodes with the platform default charset. The stream is closed after a
        // normal read and also when an IOException is rethrown.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int len;
        byte[] b = new byte[1024];

        try {
        while (fis.available() > 0) {
            len = fis.read(b);
            if (len > 0) {
                baos.write(b, 0, len);
            }

        }
        } catch (IOException e) {
            fis.close();
            throw e;
        }

        byte[] bytes = baos.toByteArray();
        String data = new String(bytes);
        baos.close();
        fis.close();

        return data;
    }

    /**
     * @param f
     * @return
     * @throws Exception
     */

    public static String fetchGZipData(File f) throws Exception {

        // Inflates the whole file into memory. GZIPInputStream.available() returns 1 until the end
        // of the stream and 0 after, so the loop runs to the end of the data. An IOException is
        // printed and the method returns null, as it does for a missing file; fis is closed in
        // finally either way.
        System.out.println("fetchGZipData : " + f.getAbsolutePath());

        if (f.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                GZIPInputStream gzis = new GZIPInputStream(fis);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                byte[] b = new byte[1024];

                while (gzis.available() > 0) {
                    len = gzis.read(b);
                    if (len > 0) {
                        baos.write(b, 0, len);
                    }

                }
                byte[] bytes = baos.toByteArray();
                String s = new String(bytes);
                gzis.close();
                baos.close();
                System.out.println("Done" + s);
                return s;

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }

        } else {
            CustomLogger.w("IConceptModel:fetchData", "FileNotFound:"
                    + f.getAbsolutePath());

        }
        return null;
    }

    /**
     * Builds the tree recursively, with the type of obj deciding which children to read. A
     * SyllabusNode reads node and content children, a ContentSection reads file children, and a
     * Content reads slide children. Other child nodes, text included, are skipped by name. Each
     * ContentSection is also appended to the static contentSections list, which must already
     * exist.
     */
    public static void parseSyllabusXML(Object obj, Node element) {
        NodeList nodeList;
        Node item;

        if (obj instanceof SyllabusNode) {
            SyllabusNode sn = (SyllabusNode) obj;
            nodeList = element.getChildNodes();

            List<SyllabusNode> nodes = new ArrayList<SyllabusNode>();
            ArrayList<ContentSection> contentSections = new ArrayList<ContentSection>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                item = nodeList.item(i);

                if (item.getNodeName().equals("node")) {
                    SyllabusNode node = new SyllabusNode();

                    node.id = Long.parseLong(item.getAttributes()
                            .getNamedItem("id").getNodeValue());
                    node.name = item.getAttributes().getNamedItem("label")
                            .getNodeValue();

                    // isVisibleInClient is required on every node; "false" in any case hides the
                    // node, and any other value shows it.
                    String isVisibleInClient = item.getAttributes().getNamedItem("isVisibleInClient").getNodeValue();
                    if ("false".equalsIgnoreCase(isVisibleInClient)) {
                        node.isVisibleInClient = false;
                    } else {
                        node.isVisibleInClient = true;
                    }

                    // Children are parsed before the parent link is set, so the whole subtree is
                    // complete by the time the node joins nodes.
                    parseSyllabusXML(node, item);
                    node.parent = sn;
                    nodes.add(node);

                } else if (item.getNodeName().equals("content")) {
                    ContentSection contentSection = new ContentSection();
                    contentSection.id = Long.parseLong(item.getAttributes()
                            .getNamedItem("id").getNodeValue());
                    contentSection.sectionType = ContentSection
                            .getSectionTypeOfName(item.getAttributes()
                                    .getNamedItem("type").getNodeValue());
                    parseSyllabusXML(contentSection, item);
                    contentSection.parent = sn;
                    contentSections.add(contentSection);
                }
            }
            sn.children = nodes;
            sn.contentSections = contentSections;
        } else if (obj instanceof ContentSection) {
            ContentSection contentSection = (ContentSection) obj;
            nodeList = element.getChildNodes();

            List<Content> contents = new ArrayList<Content>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                item = nodeList.item(i);
                if (item.getNodeName().equals("file")) {
                    Content content = new Content();
                    content.id = Long.parseLong(item.getAttributes()
                            .getNamedItem("id").getNodeValue());
                    content.signature = item.getAttributes()
                            .getNamedItem("signature").getNodeValue();

                    content.fileType = (item.getAttributes().getNamedItem("fileType") != null) ? item.getAttributes().getNamedItem("fileType").getNodeValue() : null;
                    // isCopyOf points at the content whose file is reused. getProgressInfo reports
                    // that id as fileId, and getContentForGivenId matches on either id.
                    if (item.getAttributes().getNamedItem("isCopyOf") != null) {
                        content.isCopyOf_id = Long.parseLong(item.getAttributes().getNamedItem("isCopyOf").getNodeValue());
                    }
                    if (item.getAttributes().getNamedItem("isScriptBased") != null) {
                        content.isScriptBased = Boolean.parseBoolean(item.getAttributes()
                                .getNamedItem("isScriptBased").getNodeValue());
                    }
                    // For exercise sections every file must carry questionCount; each file
                    // overwrites exerQuesCount, so the last file's value remains.
                    if (contentSection.sectionType == ContentSection.SectionType.Exercise) {
                        contentSection.exerQuesCount = Integer.parseInt(item.getAttributes()
                                .getNamedItem("questionCount").getNodeValue());
                    }
                    parseSyllabusXML(content, item);

                    content.contentSection = contentSection;
                    contents.add(content);
                }
            }
            contentSection.contents = contents;
            IconceptModel.contentSections.add(contentSection);
        } else if (obj instanceof Content) {
            Content content = (Content) obj;
            nodeList = element.getChildNodes();
            List<Slide> slides = new ArrayList<Slide>();
            if(nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    item = nodeList.item(i);
                    if (item.getNodeName().equals("slide")) {
                        Slide slide = new Slide();
                        // Every slide attribute is optional; a missing one leaves the Slide
                        // default, and length and startFrame must be integers when present.
                        if (item.getAttributes().getNamedItem("id") != null) {
                            slide.id = item.getAttributes().getNamedItem("id").getNodeValue();
                        }
                        if (item.getAttributes().getNamedItem("length") != null) {
                            slide.length = Integer.parseInt(item.getAttributes()
                                    .getNamedItem("length").getNodeValue());
                        }
                        if (item.getAttributes().getNamedItem("startFrame") != null) {
                            slide.startFrame = Integer.parseInt(item.getAttributes()
                                    .getNamedItem("startFrame").getNodeValue());
                        }
                        Node sceneNameNode = item.getAttributes().getNamedItem("sceneName");
                        if (sceneNameNode != null) {
                            slide.sceneName = sceneNameNode.getNodeValue();
                        }
                        Node titleNode = item.getAttributes().getNamedItem("title");
                        if (titleNode != null) {
                            slide.title = titleNode.getNodeValue();
                        }
                        slide.slideContent = content;
                        slides.add(slide);
                    }
                }
            }
            content.slides = slides;
        }
    }

    public static Syllabus getSyllabusData(String syllabusXML) throws Exception {
        byte[] byteArray = syllabusXML.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        Document doc = docBuilder.parse(bais);

        Syllabus s = new Syllabus();
        // Reset before parsing because parseSyllabusXML appends every section to this static list;
        // getContentSectionForGivenId then sees only this syllabus.
        contentSections = new ArrayList<ContentSection>();

        Element element = doc.getDocumentElement();
        // A root id containing "Solutions" is not parsed and the method returns null. Otherwise
        // the root must carry a numeric id, a label, and numeric studyClassId and subjectId.
        if (!element.getAttributes().getNamedItem("id").getNodeValue()
                .contains("Solutions")) {
            s.id = Long.parseLong(element.getAttributes()
                    .getNamedItem("id").getNodeValue());
            s.name = element.getAttributes().getNamedItem("label")
                    .getNodeValue();
            long studyClassId = Long.parseLong(element.getAttributes()
                    .getNamedItem("studyClassId").getNodeValue());
            long subjectId = Long.parseLong(element.getAttributes()
                    .getNamedItem("subjectId").getNodeValue());

            s.studyClass = IconceptModel.getStudyClassOfId(studyClassId);
            s.subject = IconceptModel.getSubjectOfId(subjectId);

            SyllabusNode rootNode = new SyllabusNode();
            rootNode.id = s.id;
            rootNode.name = s.name;
            s.rootNode = rootNode;
            // The root node is also published globally; getLessonForGivenId searches from it.
            IconceptModel.rootNode = s.rootNode;

            parseSyllabusXML(s.rootNode, element);
            // When the content queue is ready, stored chapter versions are copied onto the chapter
            // nodes. The id list is sent as "12,15,", trailing comma included. Chapters without a
            // stored version keep their default, and DAO failures are logged while the syllabus is
            // still returned.
            if(ContentQueueManager.isInitialized) {
                try {
                    DownloadChapterDAO chapterDAO = DownloadChapterDAO.getInstance(context);
                    List<SyllabusNode> listChapters = s.getChapters();
                    StringBuffer str = new StringBuffer();
                    for (SyllabusNode syllabusNode : listChapters) {
                        str.append(syllabusNode.id + ",");
                    }
                    HashMap<String, String> chapVersion = chapterDAO.getVersionsForChapters(str);
                    if (chapVersion != null) {
                        for (SyllabusNode syllabusNode : listChapters) {
                            if (chapVersion.get(String.valueOf(syllabusNode.id)) != null) {
                                syllabusNode.version = chapVersion.get(String.valueOf(syllabusNode.id));
                                System.out.println("startChapterDownload getsyllabudData : " + syllabusNode.name + " " + syllabusNode.version);
                            }
                        }
                    }


                } catch (Exception e) {
                    CustomLogger.e("IconceptModel", null, e);

                }

                System.out.println("EndTime:getSyllabusData(syllabusXML)-->" + Calendar.getInstance().getTime());
            }
        } else {
            s = null;
        }
        return s;
    }

    public static Syllabus setSyllabus(String syllabusXML, boolean isNCERT,
                                       boolean isFromTestReports) throws Exception {

        // Unless called from test reports, the parsed syllabus becomes the current regular or
        // NCERT syllabus and null is returned. From test reports the parsed syllabus is returned
        // and nothing global changes.
        Syllabus s = getSyllabusData(syllabusXML);
        if (!isFromTestReports) {
            if (!isNCERT) {
                IconceptModel.syllabus = s;
            } else {
                ncertSyllabus = s;
            }
            s = null;
        }

        return s;
    }

    /**
     * get Length of content section
     *
     * @param cs content section
     * @return total frame count, or slide count for simulations and flash cards
     */
    public static int getLengthOfContentSection(ContentSection cs) {

        // Sums slide lengths, except in simulation and flash-card sections, which count slides, as
        // getProgressInfo counts frames. Slides of 10 and 20 give 30, or 2 in a simulation. A null
        // section or contents list gives 0, and any exception is logged and also gives 0.
        int contentLength = 0;
        List<Content> contents;

        if (cs == null) {
            return contentLength;
        } else {
            try {
                contents = cs.contents;

                if (cs.contents == null) {
                    return contentLength;
                }

                for (Content content : contents) {
                    List<Slide> slides = content.slides;
                    for (Slide slide : slides) {

                        if (cs.sectionType == ContentSection.SectionType.Simulation || cs.sectionType == ContentSection.SectionType.Flash_Card) {
                            contentLength++;
                        } else {
                            if (slide != null) {
                                contentLength = contentLength + slide.length;
                            }

                        }
                    }
                }

            } catch (Exception e) {
                CustomLogger.e("IconceptModel", null, e);
                StringWriter stringWritter = new StringWriter();
                PrintWriter printWritter = new PrintWriter(stringWritter, true);
                e.printStackTrace(printWritter);
                printWritter.flush();
                stringWritter.flush();
                contentLength = 0;
            }
            return contentLength;
        }
    }

    /**
     * Looks only among the direct children of the current regular syllabus's root; null when no
     * syllabus is set or no chapter has the id.
     */
    public static SyllabusNode getChapterOfId(long id) {
        if (IconceptModel.syllabus != null) {
            SyllabusNode rootNode = IconceptModel.syllabus.rootNode;
            List<SyllabusNode> chapters = rootNode.children;
            for (SyllabusNode syllabusNode : chapters) {
                if (syllabusNode.id == id) {
                    return syllabusNode;
                }
            }

        }
        return null;
    }

    /**
     * Searches the lessons of selectedChapter only; null when no chapter is selected or no lesson
     * matches.
     */
    public static SyllabusNode getLessonOfId(long id) {
        if (IconceptModel.selectedChapter != null) {
            List<SyllabusNode> lessons = IconceptModel.selectedChapter.children;
            for (SyllabusNode syllabusNode : lessons) {
                if (syllabusNode.id == id) {
                    return syllabusNode;
                }
            }

        }
        return null;
    }

    /**
     * Searches the content sections of selectedLesson only; null when no lesson is selected or no
     * section matches.
     */
    public static ContentSection getContentSectionOfId(long id) {
        if (IconceptModel.selectedLesson != null) {
            List<ContentSection> contentSections = IconceptModel.selectedLesson.contentSections;
            for (ContentSection contentSection : contentSections) {
                if (contentSection.id == id) {
                    return contentSection;
                }
            }

        }
        return null;
    }

    /**
     * Class numbers 6 and 10 bound the walk: there is no previous for 6 and no next for 10.
     * Otherwise it returns the study class numbered one lower or higher, so 8 gives 7 or 9, or
     * null if the school has none with that number. schoolInfo must be set.
     */
    public static StudyClass getPrevNextStudyClass(StudyClass now, boolean prev) {
        if (prev && now.classNumber == 6) {
            return null;
        }
        if (!prev && now.classNumber == 10) {
            return null;
        }
        int prevClass = now.classNumber - 1;
        int nextClass = now.classNumber + 1;

        List<StudyClass> studyClasses = IconceptModel.schoolInfo.studyClasses;
        for (StudyClass studyClassItem : studyClasses) {
            if (prev && studyClassItem.classNumber == prevClass) {
                return studyClassItem;
            }
            if (!prev && studyClassItem.classNumber == nextClass) {
                return studyClassItem;
            }
        }
        return null;
    }

    /**
     * Neighbours are found by numeric id, not list position: id 4 gives 3 or 5, and a gap in the
     * ids gives null. featuretoolactivity must be set.
     */
    public static featuredtools getPrevNextfeaturetool(featuredtools now,boolean prev){
        int prevftool = now.id - 1;
        int nextftool = now.id + 1;
        List<featuredtools> featuretools = IconceptModel.featuretoolactivity.fTools;
        for(featuredtools featuretoolitem : featuretools) {
            if (prev && featuretoolitem.id == prevftool) {
                return featuretoolitem;
            }
            if (!prev && featuretoolitem.id == nextftool) {
                return featuretoolitem;
            }
        }
        return null;
    }


    /**
     * Finds now by id in selectedStudyClassSyllabi. After next() has returned the match, the first
     * previous() returns that same element again, so a second previous() reaches the one before
     * it. Going forward, one next() is enough. Returns null at either end, when no id matches, or
     * when the list is unset.
     */
    public static Syllabus getPrevNextSyllabus(Syllabus now, boolean prev) {
        if (IconceptModel.selectedStudyClassSyllabi != null) {
            ListIterator<Syllabus> iterator = IconceptModel.selectedStudyClassSyllabi
                    .listIterator();
            Syllabus syllabus = null;
            while (iterator.hasNext()) {
                syllabus = iterator.next();
                if (syllabus.id == now.id) {

                    if (prev && iterator.hasPrevious()) {
                        iterator.previous();
                        if (iterator.hasPrevious()) {

                            return iterator.previous();
                        } else {
                            return null;
                        }
                    } else if (!prev && iterator.hasNext()) {
                        return iterator.next();
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same ListIterator walk as getPrevNextSyllabus, over the selected root's chapters and
     * matching the selected chapter by id; null when either selection is unset.
     */
    public static SyllabusNode getPrevNextChapter(boolean prev) {
        SyllabusNode rootSyllabusNode = IconceptModel.selectedRootNode;
        SyllabusNode curSyllabusNode = IconceptModel.selectedChapter;

        if (curSyllabusNode != null && rootSyllabusNode != null) {
            List<SyllabusNode> chapters = rootSyllabusNode.children;
            for (ListIterator<SyllabusNode> iterator = chapters.listIterator(); iterator
                    .hasNext(); ) {
                SyllabusNode syllabusNode = iterator.next();
                if (syllabusNode.id == curSyllabusNode.id) {

                    if (prev && iterator.hasPrevious()) {
                        iterator.previous();
                        if (iterator.hasPrevious()) {
                            return iterator.previous();
                        } else {
                            return null;
                        }
                    } else if (!prev && iterator.hasNext()) {
                        return iterator.next();
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * NCERT twin of getPrevNextChapter, using the NCERT root and chapter selections.
     */
    public static SyllabusNode getPrevNextNCERTChapter(boolean prev) {
        SyllabusNode rootSyllabusNode = IconceptModel.selectedNCERTRootNode;
        SyllabusNode curSyllabusNode = IconceptModel.selectedNcertChapter;

        if (curSyllabusNode != null && rootSyllabusNode != null) {
            List<SyllabusNode> chapters = rootSyllabusNode.children;
            for (ListIterator<SyllabusNode> iterator = chapters.listIterator(); iterator
                    .hasNext(); ) {
                SyllabusNode syllabusNode = iterator.next();
                if (syllabusNode.id == curSyllabusNode.id) {

                    if (prev && iterator.hasPrevious()) {
                        iterator.previous();
                        if (iterator.hasPrevious()) {
                            return iterator.previous();
                        } else {
                            return null;
                        }
                    } else if (!prev && iterator.hasNext()) {
                        return iterator.next();
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    public static void loadAssessmentXML() {

        try {
            // Nothing happens without an assessmentID. The file is read through
            // ContentDataFunction and decoded as UTF-8 into assessmentXML; any failure is logged
            // and leaves the previous XML in place.
            if (assessmentID != null) {
                ContentDataFunction cdf = new ContentDataFunction();
                byte[] fileContent = cdf.loadFile(IconceptUtil.getFilePath(assessmentID.longValue(), "/assessment/"));

                IconceptModel.assessmentXML = new String(fileContent, Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            CustomLogger.e("IconceptModel",
                    "loadAssessmentXML() File not found", e);
        }


    }

    /**
     * Slides with an empty scene name belong to every scene and are always included; others only
     * when their name equals currScene. A null scene name is never included. contentId must
     * resolve through getContentForGivenId.
     */
    public static List<Slide> getSlidesForSceneContent(String currScene,
                                                       int contentId) {

        Content cs = getContentForGivenId(contentId);
        List<Slide> slides = cs.slides;
        List<Slide> slideList = new ArrayList<Slide>();

        for (Slide slide : slides) {
            if ("".equals(slide.sceneName)) {
                slideList.add(slide);
            } else if (slide.sceneName != null && slide.sceneName.equals(currScene)) {
                slideList.add(slide);
            }
        }

        return slideList;

    }

    /**
     * In NCERT mode only the selected content section is searched, and it must be set. Otherwise
     * every section of the selected lesson is searched, with null when no lesson is selected. A
     * content matches on its own id or on the id it copies, so a copy answers for its original.
     */
    public static Content getContentForGivenId(int contentId) {

        Content content;
        if (IconceptModel.isNcert) {
            ContentSection cs = IconceptModel.selectedContentSection;
            List<Content> contents = cs.contents;
            for (Content content2 : contents) {
                content = content2;
                if (content.id == contentId || content.isCopyOf_id == contentId) {
                    return content;
                }
            }
        } else {
            if (selectedLesson == null) {
                return null;
            }
            for (ContentSection contentSection : selectedLesson.contentSections) {
                List<Content> contents = contentSection.contents;
                for (Content content2 : contents) {
                    content = content2;
                    if (content.id == contentId || content.isCopyOf_id == contentId) {
                        return content;
                    }
                }
            }
        }

        return null;
    }

    public static ArrayList<Assessment> getLessonAssessments(long id) {

        return null;

    }

    public static ArrayList<Assessment> getStandardAssessments(long id) {

        return null;

    }

    /**
     * Searches lessons two levels below the global rootNode, chapter then lesson, for a node whose
     * id equals fileId; rootNode is set by getSyllabusData.
     */
    public static SyllabusNode getLessonForGivenId(int fileId) {

        List<SyllabusNode> chNodes = rootNode.children;

        for (SyllabusNode chNode : chNodes) {
            List<SyllabusNode> lsnNodes = chNode.children;

            for (SyllabusNode lsnNode : lsnNodes) {
                if (lsnNode.id == fileId) {
                    return lsnNode;
                }
            }
        }

        return null;
    }


    /**
     * Returns the chapter node itself, not an id, from the loaded definition of syllabusId; null
     * when that definition or chapter is absent.
     */
    public static SyllabusNode getChapterIdForSyllabus(long chapId, long syllabusId) {

        Syllabus syllabus = syllabusDefinitions.get(syllabusId);

        if (syllabus != null) {
            SyllabusNode rootNode = syllabus.rootNode;
            List<SyllabusNode> chapters = rootNode.children;
            for (SyllabusNode syllabusNode : chapters) {
                if (syllabusNode.id == chapId) {
                    return syllabusNode;
                }
            }

        }
        return null;
    }

    /**
     * Copies schoolInfo.app and iconcept.properties from the assets into the
     * given location, falling back to the app's external files directory
     *
     * @param activity
     * @param mountedpath
     */
    public static void saveSchoolInfo(Activity activity, String mountedpath) {

        // mountedpath is tried first, creating its directory if needed. The fallback directory is
        // used only when mountedpath still is not a directory and differs from the fallback path;
        // otherwise nothing is written.
        File schoolInfoPath = new File(mountedpath
                + "/schoolInfo.app");

        File iconceptPropPath = new File(mountedpath
                + "/iconcept.properties");
        File f = null;

        try {
            f = schoolInfoPath.getParentFile();

            if (!f.isDirectory()) {
                f.mkdirs();
            }

        } catch (Exception e) {
            CustomLogger.e("IconceptModel", "saveSchoolInfo()", e);
        }

        if (f.isDirectory()) {

            writeSInfo_IPropFile(schoolInfoPath, iconceptPropPath,
                    mountedpath);

        } else {
            String secondaryMountedPath = activity.getExternalFilesDir(null)
                    + "/data";

            if (!mountedpath.equals(secondaryMountedPath)) {
                File schoolInfoPath1 = new File(secondaryMountedPath
                        + "/schoolInfo.app");

                File iconceptPropPath1 = new File(secondaryMountedPath
                        + "/iconcept.properties");

                try {
                    f = schoolInfoPath1.getParentFile();

                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }

                } catch (Exception e) {
                    CustomLogger.e("IconceptModel secondaryMountedPath",
                            "saveSchoolInfo()", e);
                }

                if (f.isDirectory()) {

                    writeSInfo_IPropFile(schoolInfoPath1, iconceptPropPath1,
                            secondaryMountedPath);

                }
            }

        }

    }

    /**
     * @param f  target of schoolInfo.app
     * @param f1 target of iconcept.properties
     */
    public static void writeSInfo_IPropFile(File f, File f1, String mountedpath) {
        // Both bundled assets are copied through the static context, then mountedpath is saved as
        // the location preference using the static activity field, not a parameter. An IOException
        // at any step is logged and stops the remaining steps, so a failed copy also skips the
        // preference save.
        try {

            InputStream inputStream;

            inputStream = IconceptModel.context.getAssets().open("schoolInfo.app");

            IconceptUtil.writeFileFromInputStream(inputStream, f);

            inputStream = IconceptModel.context.getAssets().open(
                    "iconcept.properties");

            IconceptUtil.writeFileFromInputStream(inputStream, f1);

            IconceptUtil.saveLocationPref(activity, mountedpath, null);

        } catch (IOException e) {
            CustomLogger.e("IconceptModel", "writeSInfo_IPropFile()", e);
        }
    }

    /**
     * Reads the syllabus file for the id, plain or gzip, parses it, and stores it in
     * syllabusDefinitions unless the parsed id is already there. A missing file gives null XML and
     * nothing is stored; parse and number errors are logged, not thrown.
     */
    public static void loadChapterSyllabus(String syllabusId) {
        if (!syllabusDefinitions.containsKey(syllabusId)) {
            try {
                String syllabusXML = fetchData(IconceptUtil.getFilePath(Long.valueOf(syllabusId), "/syllabus/"));

                if (syllabusXML != null) {
                    Syllabus s = getSyllabusData(syllabusXML);
                    if (s != null && !syllabusDefinitions.containsKey(s.id)) {
                        syllabusDefinitions.put(s.id, s);
                        CustomLogger.i("loadChapterSyllabus ", "adding syllabus Defination "+ s.id);
                    }
                }
            } catch (Exception e) {
                CustomLogger.e("IconceptModel", "loadChapterSyllabus()", e);
            }
        }
    }

    /**
     * Parses the assessment file for one syllabus and replaces its list; a non-numeric id throws
     * NumberFormatException.
     */
    public static void loadChapterSyllabusAssesments(String chapterSyllabi) {
        List<Assessment> asslist = IconceptUtil.parseAssessmentXMLFile(Long.parseLong(chapterSyllabi), IconceptModel.context);

        syllabusAssessments.put(Long.parseLong(chapterSyllabi),
                asslist);
    }

    /**
     * Uses the local file when both the plain copy and the versioned copy for latestVersion exist.
     * Otherwise, when online, it downloads on a worker thread, and join() blocks the caller until
     * that thread ends, so the final check below sees any file written. Download errors are
     * printed inside the thread and do not reach the caller.
     */
    public static void loadSyllabusFromServer(final String syllabusId) {
        final String mountedpath = IconceptModel.externalStorageDirPrimary;
        String syllabusPath = IconceptUtil.getFilePath(Integer.parseInt(syllabusId), "/syllabus/");
        final File syllabusFile = new File(syllabusPath);
        String syllabusVersionPath = IconceptUtil.getVersionFilePath(Integer.parseInt(syllabusId), "/syllabus/",latestVersion);
        final File versionFile = new File(syllabusVersionPath);
        if(syllabusFile.exists() && versionFile.exists()) {
        	loadChapterSyllabus(syllabusId);

        }else if(IconceptUtil.isOnline() ){
        	  versionFile.getParentFile().mkdirs();
            syllabusFile.getParentFile().mkdirs();
            try {
                Thread t1 = new Thread() {
                    public void run() {
                        try {
                            CustomLogger.i("LoadSyllabusFromServer", "Downloading syllabus " + syllabusId + ".app");

                            InputStream inputStream = IconceptUtil.getURLResponse(
                                    IconceptModel.remoteServerBaseURL + "/mobile/syllabus/" + syllabusId + ".app", null, null, null);

                            if (inputStream != null) {
                                // If the primary syllabus directory is missing, the file goes
                                // under the secondary root instead. When no secondary root is set,
                                // an app-internal directory is created and remembered in
                                // externalStorageDirSecondary.
                                File path = new File(mountedpath + "/syllabus/");
                                if (path.isDirectory()) {
                                    IconceptUtil.writeFileFromInputStream(inputStream, versionFile, syllabusFile);
                                    loadChapterSyllabus(syllabusId);
                                } else {
                                    File suFileSecondaryPath;
                                    File suVersionFileSecondaryPath;
                                    String secondaryMountedPath;

                                    if (IconceptModel.externalStorageDirSecondary != null) {
                                        suFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/syllabus/" + syllabusId + ".app");
                                        suVersionFileSecondaryPath =  new File(IconceptModel.externalStorageDirSecondary+ "/syllabus/" + IconceptModel.latestVersion + "/" + syllabusId + ".app");
                                        secondaryMountedPath = IconceptModel.externalStorageDirSecondary;
                                    } else {
                                        secondaryMountedPath = IconceptUtil.createAppInternalDir();
                                        suFileSecondaryPath = new File(secondaryMountedPath + "/syllabus/" + syllabusId + ".app");
                                        suVersionFileSecondaryPath =  new File(secondaryMountedPath + "/syllabus/" + IconceptModel.latestVersion + "/" + syllabusId + ".app");
                                        IconceptModel.externalStorageDirSecondary = secondaryMountedPath;
                                    }

                                    suFileSecondaryPath.getParentFile().mkdirs();
                                    suVersionFileSecondaryPath.getParentFile().mkdirs();
                                    File pathCheck = new File(secondaryMountedPath + "/syllabus/");

                                    if (pathCheck.isDirectory()) {
                                        IconceptUtil.writeFileFromInputStream(inputStream, suFileSecondaryPath, suVersionFileSecondaryPath);
                                        loadChapterSyllabus(syllabusId);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                t1.start();
                t1.join();
            } catch (Exception e) {
                CustomLogger.e("IconceptModel", "loadSyllabusFromServer()", e);
            }
          }
          // Runs after either branch. When the file exists, this calls loadChapterSyllabus again;
          // that method skips adding a syllabus whose parsed id is already stored.
          if(syllabusFile.exists()) {
              loadChapterSyllabus(syllabusId);
          }
        }


    /**
     * Same local-then-download flow as loadSyllabusFromServer, for the syllabus's assessment file,
     * ending in loadChapterSyllabusAssesments. That method replaces the stored list, so when both
     * local copies exist the list is parsed twice, once in the first branch and once in the final
     * check.
     */
    public static void loadSyllabusAssessmentFromServer(final String syllabusId) {
        final String syId = syllabusId;
        final String mountedpath = IconceptModel.externalStorageDirPrimary;
        String assementPath = IconceptUtil.getFilePath(Integer.parseInt(syllabusId), "/syllabusassessment/");
        final File assementFile = new File(assementPath);
        String assementVersionPath = IconceptUtil.getVersionFilePath(Integer.parseInt(syllabusId), "/syllabusassessment/",latestVersion);
        final File versionFile = new File(assementVersionPath);
        
        if(assementFile.exists() && versionFile.exists()) {
        	loadChapterSyllabusAssesments(syId);

        }else if(IconceptUtil.isOnline() ){
            versionFile.getParentFile().mkdirs();
            assementFile.getParentFile().mkdirs();
            try {
                Thread t2 = new Thread() {
                    public void run() {
                        try {
                            CustomLogger.i("LoadAssessmentFromServer", "Downloading Assessment " + syId + ".app");

                            InputStream inputStream = IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL + "/mobile/syllabusAssessment/" + syId + ".app", null, null, null);
                            if (inputStream != null) {
                                File path = new File(mountedpath + "/syllabusassessment/");
                                if (path.isDirectory()) {
                                    IconceptUtil.writeFileFromInputStream(inputStream, versionFile, assementFile);
                                    loadChapterSyllabusAssesments(syllabusId);
                                } else {
                                    File assFileSecondaryPath;
                                    File assVersionFileSecondaryPath;
                                    String secondaryMountedPath;
                                    if (IconceptModel.externalStorageDirSecondary != null) {
                                        assFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/syllabusassessment/" + syllabusId + ".app");
                                        assVersionFileSecondaryPath =  new File(IconceptModel.externalStorageDirSecondary + "/syllabusassessment/" + IconceptModel.latestVersion + "/" + syllabusId + ".app");
                                        secondaryMountedPath = IconceptModel.externalStorageDirSecondary;
                                    } else {
                                        secondaryMountedPath = IconceptUtil.createAppInternalDir();
                                        assFileSecondaryPath = new File(secondaryMountedPath + "/syllabusassessment/" + syllabusId + ".app");
                                        assVersionFileSecondaryPath =  new File(secondaryMountedPath + "/syllabusassessment/" + IconceptModel.latestVersion + "/" + syllabusId + ".app");
                                        IconceptModel.externalStorageDirSecondary = secondaryMountedPath;
                                    }
                                    assFileSecondaryPath.getParentFile().mkdirs();
                                    assVersionFileSecondaryPath.getParentFile().mkdirs();
                                    File pathCheck = new File(secondaryMountedPath+ "/syllabusassessment/");
                                    if (pathCheck.isDirectory()) {
                                        IconceptUtil.writeFileFromInputStream(inputStream, assFileSecondaryPath, assVersionFileSecondaryPath);
                                        loadChapterSyllabusAssesments(syllabusId);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                t2.start();
                t2.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
          if(assementFile.exists()) {
              loadChapterSyllabusAssesments(syId);
          }
    }

    /**
     * Requires setUserProfile first. Each profile unit is loaded, then every syllabus of the
     * loaded units is registered once in availableSyllabiMap, the first copy winning. A syllabus's
     * board is added to allowedBoards when it is not null and no equal board is already there. An
     * empty result is only logged.
     */
    public static void loadAllSubscriptions() throws Exception {
        List<SubscribableUnit> subscriptions = IconceptModel.getUserProfile().subscriptions;

        for (SubscribableUnit subscribableUnit : subscriptions) {
            loadSubscribableUnit(subscribableUnit);
        }

        List<SubscribableUnit> userSubscriptions = IconceptModel.subscriptions;

        for (SubscribableUnit subscribableUnit : userSubscriptions) {
            CustomLogger.i("loadAllSubscriptions()","SUID " + subscribableUnit.id);
        }

        System.out.println();


        if(userSubscriptions.size() == 0) {
            CustomLogger.i("loadAllSubscriptions()","Application not able to write files !");
        }

        for (SubscribableUnit subscribableUnit : userSubscriptions) {
            List<Syllabus> syllabi = subscribableUnit.syllabi;
            for (Syllabus syllabus : syllabi) {
                if (availableSyllabiMap.get(new StringBuilder().append(
                        syllabus.id).toString()) == null) {
                    availableSyllabiMap.put(new StringBuilder().append(syllabus.id).toString(), syllabus);
                    if (!allowedBoards.contains(syllabus.board) && syllabus.board != null) {
                        allowedBoards.add(syllabus.board);
                    }
                }
            }
        }
        CustomLogger.i("loadAllSubscriptions()  allowedBoards size ", Integer.toString(allowedBoards.size()));

    }


    /**
     * There are three cases. If IconceptUtil.isSUFileExists is true, the package is parsed from
     * IconceptUtil.getSuFilePath. If the primary file is absent, it is downloaded on a worker
     * thread the caller joins and then parsed. If neither holds, nothing is loaded.
     */
    public static void loadSubscribableUnit(SubscribableUnit subscribableUnit) throws Exception {
        final long subscribableUnitId = subscribableUnit.id;
        final String mountedpath = IconceptModel.externalStorageDirPrimary;

        CustomLogger.i("loadSubscribableUnit", "IconceptModel.remoteServerBaseURL " + remoteServerBaseURL);
        final File suFilePrimaryPath = new File(mountedpath
                + "/subscribablePackage/" + subscribableUnitId + ".app");

                    if (IconceptUtil.isSUFileExists(subscribableUnitId)) {

                        CustomLogger.i("IconceptModel.Class", "subscribableUnitId : " + subscribableUnitId + " File present");

                        File suFilePath = IconceptUtil.getSuFilePath(subscribableUnitId);

                        setSubscribableUnit(suFilePath, subscribableUnitId);

                    } else if (!suFilePrimaryPath.exists()) {
                        CustomLogger.i("IconceptModel.Class loadSubscribableUnit() ", "subscribableUnitId : " + subscribableUnitId + " File not present");

                        suFilePrimaryPath.getParentFile().mkdirs();

                        Thread t1 = new Thread() {
                            public void run() {
                                try {
                                    InputStream inputStream = IconceptUtil.getURLResponse(
                                            IconceptModel.remoteServerBaseURL + "/mobile/subscribablePackage/" + subscribableUnitId + ".app", null, null, null);

                                    if (inputStream != null) {
                                        File path = new File(mountedpath + "/subscribablePackage/");
                                        if (path.isDirectory()) {
                                            IconceptUtil.writeFileFromInputStream(inputStream, suFilePrimaryPath);
                                            setSubscribableUnit(suFilePrimaryPath, subscribableUnitId);
                                        } else {
                                            // If the primary package directory is missing, the
                                            // package goes under the secondary root. Unlike the
                                            // syllabus loaders, a newly created internal directory
                                            // is not stored back into externalStorageDirSecondary.
                                            File suFileSecondaryPath;

                                            String secondaryMountedPath;
                                            if (IconceptModel.externalStorageDirSecondary != null) {
                                                suFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/subscribablePackage/" + subscribableUnitId + ".app");
                                                secondaryMountedPath = IconceptModel.externalStorageDirSecondary;
                                            } else {
                                                secondaryMountedPath = IconceptUtil.createAppInternalDir();
                                                suFileSecondaryPath = new File(secondaryMountedPath + "/subscribablePackage/" + subscribableUnitId + ".app");
                                            }
                                            suFileSecondaryPath.getParentFile().mkdirs();
                                            File pathCheck = new File(secondaryMountedPath + "/subscribablePackage/");
                                            if (pathCheck.isDirectory()) {
                                                IconceptUtil.writeFileFromInputStream(inputStream, suFileSecondaryPath);
                                                setSubscribableUnit(suFileSecondaryPath, subscribableUnitId);
                                            }
                                        }

                                    }

                                } catch (Exception e) {
                                	CustomLogger.e(getClass().toString(), "loadSubscribableUnit", e);
                                }
                            }
                        };
                        t1.start();
                        t1.join();

                    }
                }

    /**
     * Same string-form id match as getAvailableSubscribableUnit, but over the list passed in; suId
     * must not be null.
     */
    public static SubscribableUnit getAvailableSubscribableUnitSdcard(List<SubscribableUnit> availableSus, String suId) {
        for (SubscribableUnit subscribableUnit : availableSus) {
            String idStr = new StringBuilder().append(
                    subscribableUnit.id).toString();
            if (suId.equals(idStr)) {
                return subscribableUnit;
            }
        }
        return null;
    }

}
