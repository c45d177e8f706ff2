/*
 * Builds a single bracketed character class covering the character groups found in a list of
 * sample strings, using the group registry in RegexGenConfiguration. generateRegex joins the
 * inputs, collects the ids of the groups that occur, drops any group whose ancestor also occurs,
 * and sorts the ids. getRegex renders them as [values]+ or [values]*. An optional existing pattern
 * of that same shape contributes its groups up front, and inputs it already matches are skipped.
 */
package com.zoho.waf.regex;

import com.zoho.waf.evilRegexFinder.EvilRegexFinder;
import com.zoho.waf.evilRegexFinder.EvilRegexFinderFactory;
import com.zoho.waf.evilRegexFinder.Vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RegexGenerator {

	private static final String ONE_OR_MORE = "+";
	private static final String ZERO_OR_MORE = "*";
	private static final String ESCAPE = "\\";
	private static final String L_REGEX = "[";
	private static final String R_REGEX = "]";

	private List<String> input;
	private List<Integer> matchedGroups = null;
	private boolean oneOrMore = true;

	private Pattern inputPattern;
	private List<Integer> inputPatternGroups = null;

	public RegexGenerator(List<String> input) {
		this.input = input;
	}

	public RegexGenerator(List<String> input, Pattern regex) {

		this.input = input;
		this.inputPattern = regex;

		if (regex != null) {
			String pattern = regex.pattern();
			// Example: for "[a-z0-9]+" the inner text is "a-z0-9", and if groups with values "a-z"
			// and "0-9" exist, each is cut out and its id kept.
			if (pattern.startsWith("[") && (pattern.endsWith("+") || pattern.endsWith("*"))) {
				inputPatternGroups = new ArrayList<Integer>();
				int length = pattern.length();
				pattern = pattern.substring(1, length - 2);

				for (CharacterGroup group : RegexGenConfiguration.getCharacterGroupMap().values()) {
					String value = group.getValue();
					if (pattern.contains(value)) {
						pattern = pattern.replace(value, "");
						inputPatternGroups.add(group.getId());
					}
				}
			}
		}
	}

	public List<Vector> getRegexVectors() {
		// The cached ids are reused if generateRegex has already run.
		if(getMatchedGroups() == null) {
			generateRegex();
		}
		EvilRegexFinder finder = EvilRegexFinderFactory.getInstance(EvilRegexFinder.FINDER.DEFAULT);
		return finder.findVectors(getMatchedGroups(), Pattern.compile(getRegex()));
	}

	public String getRegex() {
		
		if(matchedGroups == null) {
			generateRegex();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(L_REGEX);
		CharacterGroup group;
		for (Integer groupId : matchedGroups) {
			group = RegexGenConfiguration.getCharacterGroup(groupId);
			// Entity groups get a backslash before their value, so an entity group with value "-"
			// renders as "\-".
			if (group.isRegexEntity()) {
				builder.append(ESCAPE);
			}
			builder.append(group.getValue());
		}
		builder.append(R_REGEX);
		if (oneOrMore) {
			builder.append(ONE_OR_MORE);
		} else {
			builder.append(ZERO_OR_MORE);
		}

		return builder.toString();
	}

	public void generateRegex() {

		StringBuilder builder = new StringBuilder();

		for (String inputValue : input) {

			// A single blank or empty input allows empty matches, so the class ends with * instead
			// of +.
			if ("".equals(inputValue.trim())) {
				oneOrMore = false;
			}

			if (inputPattern != null && inputPattern.matcher(inputValue).matches()) {
				continue;
			}

			builder.append(inputValue);
		}

		String fullString = builder.toString();
		matchedGroups = new ArrayList<Integer>();

		for (CharacterGroup group : RegexGenConfiguration.getCharacterGroupMap().values()) {
			
			// Groups taken from the input pattern are not tested again here; they are added after
			// the loop.
			if (inputPatternGroups != null && inputPatternGroups.contains(group.getId())) {
				continue;
			}

			Pattern pattern = group.getPattern();

			if (pattern != null) {
				int before = fullString.length();
				// Pattern groups strip what they match, so characters claimed by a group visited
				// earlier in the map's iteration are gone for later ones; a shorter string means
				// the group occurred.
				fullString = pattern.matcher(fullString).replaceAll("");
				int after = fullString.length();

				if (before > after) {
					matchedGroups.add(group.getId());
				}
			} else {
				// Groups without a pattern are only tested for their literal value and remove
				// nothing.
				if ((fullString.indexOf(group.getValue()) != -1)) {
					matchedGroups.add(group.getId());
				}
			}
		}

		if (inputPatternGroups != null) {
			matchedGroups.addAll(inputPatternGroups);
		}

		// remove child, if parent present
		for (Integer groupId : new ArrayList<Integer>(matchedGroups)) {
			CharacterGroup group = RegexGenConfiguration.getCharacterGroup(groupId);
			CharacterGroup parent = group.getParent();
			while (parent != null) {
				if (matchedGroups.contains(parent.getId())) {
					// This removes by value, not by index, and drops the child when an ancestor at
					// any depth was matched; the loop walks a copy, so removing is allowed.
					matchedGroups.remove(groupId);
				}
				parent = parent.getParent();
			}
		}

		// Sorting makes the output order of getRegex independent of the map's iteration order.
		matchedGroups = matchedGroups.stream().sorted().collect(Collectors.toList());

	}

	public List<String> getInput() {
		return this.input;
	}

	public List<Integer> getMatchedGroups() {
		return matchedGroups;
	}

	public List<Integer> getInputPatternGroups() {
		return inputPatternGroups;
	}

	public static void main(String[] args) {

		String[] values = { "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "h10", "h11" };

		String pattern = "[a-zA-Z0-9\\s@;!~`#$%^&*()-]+";

		RegexGenerator generator = new RegexGenerator(Arrays.asList(values));

	}
}
