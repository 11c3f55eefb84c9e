<assessment id="4002" name="Rational Numbers test" duration="10" totalMarks="3" totalQuestions="3">
	<question id="q1" marks="1" category="knowledge">
		<text>Is 0 a rational number?</text>
		<option id="a" correct="true">Yes</option>
		<option id="b">No</option>
	</question>
	<question id="q2" marks="1" category="application">
		<text>What is 2/3 of 9?</text>
		<option id="a" correct="true">6</option>
		<option id="b">3</option>
	</question>
	<question id="q3" marks="1" category="comprehension">
		<text>Which number equals 1/2?</text>
		<option id="a">2/3</option>
		<option id="b" correct="true">2/4</option>
	</question>
</assessment>
