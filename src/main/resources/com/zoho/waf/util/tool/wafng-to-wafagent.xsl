<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns a policy as WAFPolicy.toXML writes it into the older format: the request rules of the
	http policies become urls holding their params, the regexp policies become regexes, and the
	top configurations are copied. Everything else is left out. The verbose parameter sets what
	xsl:message reports: info (each element converted and each left out), warning (only what is
	left out) or none.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes"/>
	<xsl:strip-space elements="*"/>
	<xsl:param name="verbose" select="'info'"/>

	<xsl:template match="/waf">
		<xsl:apply-templates select="." mode="report"/>
		<security>
			<xsl:copy-of select="configurations"/>
			<urls>
				<xsl:for-each select=".//protocol-http-policy/requests/request">
					<url>
						<xsl:copy-of select="@path | @method | @action"/>
						<xsl:for-each select="param">
							<param>
								<xsl:copy-of select="@*"/>
							</param>
						</xsl:for-each>
					</url>
				</xsl:for-each>
			</urls>
			<regexes>
				<xsl:for-each select=".//regexp-policy">
					<regex>
						<xsl:copy-of select="@name | @value"/>
					</regex>
				</xsl:for-each>
			</regexes>
		</security>
	</xsl:template>

	<!-- The elements converted above; their children are reported in turn. -->
	<xsl:template mode="report" match="/waf | /waf/configurations | /waf/configurations/configuration | policies
			| protocol-http-policy | protocol-http-policy/requests | protocol-http-policy/requests/request
			| protocol-http-policy/requests/request/param | regexp-policy">
		<xsl:if test="$verbose = 'info'">
			<xsl:message>converted: <xsl:value-of select="name()"/> <xsl:value-of select="concat(' ', @name, @path)"/></xsl:message>
		</xsl:if>
		<xsl:apply-templates select="*" mode="report"/>
	</xsl:template>

	<!-- Any other element is left out, with all it holds. -->
	<xsl:template mode="report" match="*">
		<xsl:if test="$verbose = 'info' or $verbose = 'warning'">
			<xsl:message>left out: <xsl:value-of select="name(..)"/>/<xsl:value-of select="name()"/> <xsl:value-of select="concat(' ', @name, @path)"/></xsl:message>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
