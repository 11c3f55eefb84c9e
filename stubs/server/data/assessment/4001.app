<assessment id="4001" name="Lesson 1 test" duration="600" totalMarks="2" totalQuestions="2">
	<question id="q1" marks="1">
		<text>Is 0 a rational number?</text>
		<option id="a" correct="true">Yes</option>
		<option id="b">No</option>
	</question>
	<question id="q2" marks="1">
		<text>What is 2/3 of 9?</text>
		<option id="a" correct="true">6</option>
		<option id="b">3</option>
	</question>
</assessment>
