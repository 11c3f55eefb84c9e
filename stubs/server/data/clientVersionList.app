<versions><version versionName="1.0" isOptionalUpgrade="true"/></versions>
