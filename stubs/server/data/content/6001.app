<exercise id="6001" title="Rational numbers">
	<question id="1">
		<text>Which of these is a rational number?</text>
		<option id="a" correct="true">3/4</option>
		<option id="b">the square root of 2</option>
	</question>
	<question id="2">
		<text>What is 1/2 + 1/4?</text>
		<option id="a">2/6</option>
		<option id="b" correct="true">3/4</option>
	</question>
</exercise>
