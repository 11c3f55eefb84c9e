<syllabus id="2001" label="Class 8 Maths" studyClassId="8" subjectId="1">
	<node id="5001" label="Rational Numbers" type="Chapter" isVisibleInClient="true">
		<node id="5002" label="What is a rational number" type="Lesson" isVisibleInClient="true">
			<content id="3001" type="Exercise">
				<file id="6001" signature="4a9d99e22cf7fcc1f2655b3474fa6cd6" fileType="xml" isScriptBased="false" questionCount="2"/>
			</content>
		</node>
		<node id="5003" label="Rational Numbers test" type="Test" isVisibleInClient="false"/>
	</node>
</syllabus>
