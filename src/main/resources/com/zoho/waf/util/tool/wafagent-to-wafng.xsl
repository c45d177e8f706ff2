<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns a policy in the older format back into the format WAFPolicy reads: the configurations
	are copied, the regexes become regexp policies, and the urls become the requests of one http
	policy. Everything else is left out. The verbose parameter sets what xsl:message reports: info
	(each element converted and each left out), warning (only what is left out) or none.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes"/>
	<xsl:strip-space elements="*"/>
	<xsl:param name="verbose" select="'info'"/>

	<xsl:template match="/security">
		<xsl:apply-templates select="." mode="report"/>
		<waf>
			<xsl:copy-of select="configurations"/>
			<policies>
				<xsl:for-each select="regexes/regex">
					<regexp-policy>
						<xsl:copy-of select="@name | @value"/>
					</regexp-policy>
				</xsl:for-each>
				<xsl:if test="urls/url">
					<protocol-http-policy name="converted-policy">
						<requests>
							<xsl:for-each select="urls/url">
								<request>
									<xsl:copy-of select="@path | @method | @action"/>
									<xsl:for-each select="param">
										<param>
											<xsl:copy-of select="@*"/>
										</param>
									</xsl:for-each>
								</request>
							</xsl:for-each>
						</requests>
					</protocol-http-policy>
				</xsl:if>
			</policies>
		</waf>
	</xsl:template>

	<!-- The elements converted above; their children are reported in turn. -->
	<xsl:template mode="report" match="/security | /security/configurations | /security/configurations/configuration
			| /security/urls | /security/urls/url | /security/urls/url/param | /security/regexes | /security/regexes/regex">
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
