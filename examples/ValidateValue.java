/*
 * Validates a single value against one rule from a folder of policy files, from the command line.
 * The folder is loaded under the identifier "example". The tag argument is matched against each
 * policy type's XML tag to find the type. The policy of that type and name then supplies its rule,
 * and Validator.validateObject runs it on the value. Exit status 2 means bad arguments or no such
 * rule, 1 means not clean or refused, and 0 means clean.
 */
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.rule.policy.WAFPolicyFactory;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.Validator;

/**
 * Validates one value against the rule of a named policy.
 *
 * Usage: java -cp "target/classes:$(cat target/cp.txt)" examples/ValidateValue.java
 *        <policy folder> <policy tag> <policy name> <value>
 *
 * The folder's security*.xml files are loaded with WAFPolicy.init. The policy tag is the XML tag of
 * the policy (css-policy, html-policy, jsonobject-policy, jsonarray-policy, ...) and its rule is
 * the policy's single rule. For a plain value (string, regex, int, long, short, float, double,
 * boolean, ip) that rule is a child element named after the policy's type with a type attribute,
 * e.g. <jsonarray-policy name="port"><jsonarray type="int" range="80,443"/></jsonarray-policy>.
 * Prints "clean" or "not clean" with the parsed value and each part that was dropped with its
 * error code, or "refused" with the error code; the exit status is 0 only for a clean value.
 */
public class ValidateValue {
	public static void main(String[] args) throws Exception {
		// Bad usage exits with 2, so it cannot be mistaken for the 1 of a value that failed
		// validation.
		if (args.length != 4) {
			System.err.println("usage: ValidateValue <policy folder> <policy tag> <policy name> <value>");
			System.exit(2);
		}
		// The same call WAFFilter makes: a base folder, then the files relative to it, so "."
		// loads the given folder itself.
		WAFPolicy.init("example", args[0], ".");
		WAFPolicy root = WAFPolicy.getRootConfig("example");
		Policy.POLICY_TYPE type = null;
		// There is no break, so if two policy types shared a tag, the later one in values() would
		// win.
		for (Policy.POLICY_TYPE each : Policy.POLICY_TYPE.values()) {
			if (args[1].equals(WAFPolicyFactory.getPolicyTag(each))) {
				type = each;
			}
		}
		// Each missing piece (no root, unknown tag, unknown name) turns into null, so all of them
		// reach the one "no rule found" exit.
		Policy policy = root == null || type == null ? null : root.getPolicy(type, args[2]);
		Rule rule = policy == null ? null : policy.getRule();
		if (rule == null) {
			System.err.println("no rule found for " + args[1] + " \"" + args[2] + "\" in " + args[0]);
			System.exit(2);
		}
		try {
			CleanResult result = Validator.validateObject(args[3], rule);
			System.out.println((result.isClean() ? "clean: " : "not clean: ") + result.getParsedObject());
			// The list of dropped parts can be null, so it is checked before the loop.
			if (result.getErrorResultChildren() != null) {
				for (CleanResult dropped : result.getErrorResultChildren()) {
					// The dropped child's exception is cast to GeneralException to read its error
					// code.
					System.out.println("dropped: " + dropped.getOriginalValue() + " " + ((GeneralException) dropped.getException()).getErrorCode());
				}
			}
			// A not-clean result exits with 1, the same status as a refused one.
			System.exit(result.isClean() ? 0 : 1);
		} catch (GeneralException e) {
			System.out.println("refused: " + e.getErrorCode() + " (" + e.getMessage() + ")");
			System.exit(1);
		}
	}
}
