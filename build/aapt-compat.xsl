<?xml version="1.0" encoding="UTF-8"?>
<!--
  Rewrites the resource XML of an AAR (made for aapt2) into what Debian's aapt (aapt1, Android 10)
  accepts. Applied by the pom (Ant <xslt>) to every target/aar-raw/*/res/**/*.xml.
   - <id name="x"/>                       -> <item type="id" name="x"/>
   - <dimen name="x">30%</dimen>           -> <item type="dimen" name="x">30%</item>
   - <macro name="m">v</macro>, "@macro/m" -> the macro is inlined where it is used, then dropped
     (macros are looked up in ../values/values.xml of the same AAR)
   - <attr name="android:x" format=".."/> inside a declare-styleable -> the format is dropped
     (aapt1 takes it as a second definition of a framework attribute)
   - a repeated <attr> inside one declare-styleable -> dropped
   - "@id/x" in an XML attribute -> "@+id/x" (aapt1 takes no forward reference to an id that
     a later element of the same file declares)
   - framework attributes newer than API 29 (framework-res.apk of Android 10): dropped from XML
     files and styles; in a declare-styleable android:x becomes an app attribute android_x, so
     that the library's R.styleable.X_android_x field still exists
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">

  <!-- framework attributes that API 29's framework-res.apk lacks (space-separated, padded) -->
  <xsl:param name="newer" select="' lStar '"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="/resources/id">
    <item type="id" name="{@name}"/>
  </xsl:template>

  <xsl:template match="/resources/dimen[contains(., '%')]">
    <item type="dimen" name="{@name}"><xsl:apply-templates select="node()"/></item>
  </xsl:template>

  <xsl:template match="/resources/macro"/>

  <!-- a whole text node or attribute value that is @macro/NAME -->
  <xsl:template match="text()[starts-with(normalize-space(.), '@macro/')]">
    <xsl:call-template name="macro">
      <xsl:with-param name="ref" select="normalize-space(.)"/>
    </xsl:call-template>
  </xsl:template>
  <xsl:template match="@*[starts-with(normalize-space(.), '@macro/')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:call-template name="macro">
        <xsl:with-param name="ref" select="normalize-space(.)"/>
      </xsl:call-template>
    </xsl:attribute>
  </xsl:template>
  <xsl:template match="@*[starts-with(., '@id/')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="concat('@+id/', substring-after(., '@id/'))"/>
    </xsl:attribute>
  </xsl:template>
  <xsl:template name="macro">
    <xsl:param name="ref"/>
    <xsl:variable name="macros" select="document('../values/values.xml', /)/resources/macro"/>
    <xsl:variable name="v" select="normalize-space($macros[@name = substring-after($ref, '@macro/')])"/>
    <xsl:choose>
      <xsl:when test="starts-with($v, '@macro/')">
        <xsl:call-template name="macro"><xsl:with-param name="ref" select="$v"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- (XSLT 1.0 allows no variable in a match pattern, hence the tests inside) -->
  <xsl:template match="declare-styleable/attr">
    <xsl:choose>
      <xsl:when test="@name = preceding-sibling::attr/@name"/>
      <xsl:when test="contains($newer, concat(' ', substring-after(@name, 'android:'), ' '))">
        <!-- keeps the R field (R.styleable.X_android_lStar), now for an app attribute nobody sets -->
        <attr name="android_{substring-after(@name, 'android:')}" format="reference|string|integer|float|boolean|color|dimension|fraction"/>
      </xsl:when>
      <xsl:when test="starts-with(@name, 'android:')">
        <xsl:copy><xsl:apply-templates select="@*[name() != 'format']|node()"/></xsl:copy>
      </xsl:when>
      <xsl:otherwise><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
  <xsl:template match="style/item">
    <xsl:if test="not(contains($newer, concat(' ', substring-after(@name, 'android:'), ' ')))">
      <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:if>
  </xsl:template>
  <xsl:template match="@android:*">
    <xsl:if test="not(contains($newer, concat(' ', local-name(), ' ')))">
      <xsl:copy/>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
