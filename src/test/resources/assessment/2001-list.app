<assessments>
<assessment id="4002" syllabusId="2001" name="Rational Numbers test" duration="10" totalMarks="3" totalQuestions="3" syllabusName="Class 8 Maths" difficultyLevel="Easy" signature="5d41402abc4b2a76b9719d911017c592" type="Lesson" isSystemEvaluated="true"><node id="5003"/></assessment>
<assessment id="4003" syllabusId="2001" name="Model test 1" duration="30" totalMarks="2" totalQuestions="2" syllabusName="Class 8 Maths" difficultyLevel="Medium" signature="7d793037a0760186574b0282f2f435e7" type="Standard" isSystemEvaluated="true"/>
</assessments>
