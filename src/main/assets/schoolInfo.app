<?xml version="1.0" encoding="UTF-8"?>
<schoolInfo>
	<studyClasses>
		<studyClass id="6" classNumber="6" name="6"/>
		<studyClass id="7" classNumber="7" name="7"/>
		<studyClass id="8" classNumber="8" name="8"/>
		<studyClass id="9" classNumber="9" name="9"/>
		<studyClass id="10" classNumber="10" name="10"/>
		<studyClass id="11" classNumber="11" name="11"/>
		<studyClass id="12" classNumber="12" name="12"/>
	</studyClasses>
	<subjects>
		<subject id="1" name="Maths"/>
		<subject id="2" name="Physics"/>
		<subject id="3" name="Chemistry"/>
		<subject id="7" name="Biology"/>
		<subject id="8" name="Science"/>
		<subject id="9" name="Social Science"/>
		<subject id="18" name="English"/>
	</subjects>
	<boards>
		<board id="1" name="CBSE"/>
		<board id="2" name="ICSE"/>
		<board id="3" name="State Board"/>
	</boards>
</schoolInfo>
