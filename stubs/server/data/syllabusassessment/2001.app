<assessments>
<assessment id="4001" syllabusId="2001" name="Lesson 1 test" duration="600" totalMarks="2" totalQuestions="2" syllabusName="Class 8 Maths" difficultyLevel="Easy" signature="bfa7c608cab7aa25ab295695931c33f8" type="Lesson" isSystemEvaluated="true"><node id="5002"/></assessment>
</assessments>
