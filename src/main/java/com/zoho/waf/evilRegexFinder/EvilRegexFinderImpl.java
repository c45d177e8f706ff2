/*
 * Builds lookup tables from a parsed configuration of vulnerabilities and vectors, then lists the
 * vectors that match a set of regex group ids. A constructor loads vector.yaml and passes the
 * parsed map to init. init indexes vulnerabilities by id, and vectors by vid and by a comma-joined
 * code of their group ids. It then links each vector to its sub-vectors and its Vulnerability.
 * findVectors either enumerates ordered subsets of up to 14 groups and looks each code up, or
 * matches vector values against the pattern; the fields output and start are shared by every call.
 */
package com.zoho.waf.evilRegexFinder;

import com.zoho.waf.regex.YamlParser;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Implementation class for EvilRegexFinder.
 *
 */
public class EvilRegexFinderImpl implements EvilRegexFinder {

    private static final Logger LOGGER = Logger.getLogger(EvilRegexFinderImpl.class.getName());
    /**
     * Keyed by Vulnerability id; a later entry with the same id replaces an earlier one.
     */
    private Map<Integer, Vulnerability> vulnerabilityMap = new HashMap<>();
    /**
     * Keyed by vid, so two configured vectors with the same vid leave only the one read last.
     */
    private Map<Integer, Vector> vectorMap = new HashMap<>();
    /**
     * Key is the vector's group ids joined by commas in configured order, so [3,7] gives "3,7";
     * several vectors may share one key.
     */
    private Map<String, ArrayList<Vector>> vectorCodeObjMap = new HashMap<>();
    /**
     * For each group id, the vids of vectors listing it; a vector that lists the same id twice is
     * recorded twice.
     */
    private Map<Integer, ArrayList<Integer>> groupIdsVectorMap = new HashMap<>();
    /**
     * Working prefix for generateCombinations; each add there is undone by a remove, so it returns
     * to empty after a call.
     */
    private List<Integer> output = new ArrayList<>();
    /**
     * Only read as the first index passed to generateCombinations, so enumeration begins with the
     * first group.
     */
    private int start = 0;

    /*
     * EvilRegexFinderImpl default constructor. By default this will create instance and init based on our library config.
     *
     */

    public EvilRegexFinderImpl() {
        // A missing resource yields a null stream, init is skipped and every map stays empty, so
        // findVectors returns an empty list.
        try (InputStream inputstream = CommonUtil.getResourceAsStream(EvilRegexFinderImpl.class, "vector.yaml")) {
            if (inputstream != null) {
                init(YamlParser.parseYamlDoc(inputstream));
                Log.severeLog(LOGGER, "Successfully loaded \"vector.yaml\"");
            }
        } catch (IOException e) {
            // Any IOException from the try block, including the close, is logged and not rethrown,
            // unlike the path constructor.
            Log.severeLog(LOGGER, "Unable to close \"vector.yaml\" : {0}", e.getMessage());
        }
    }

    /*
     * EvilRegexFinderImpl constructor with path. Which will read vector.yaml from the path which is given as argument.
     * If the file is not found it throws an IllegalStateException.
     *
     */
    public EvilRegexFinderImpl(String path) {
        try {
            // An IOException from loading the path is turned into an IllegalStateException
            // carrying the error code name.
            init(YamlParser.parseYamlDoc(path));
            Log.severeLog(LOGGER, "Successfully loaded  \"vector.yaml\" file from library path");
        } catch (IOException e) {
            Log.severeLog(LOGGER, " Exception occured while loading the  \"vector.yaml\" file {0} ", new Object[]{e.getMessage()});
            throw new IllegalStateException(GeneralErrorCode.ERROR_INTERNAL_CONFIG_FILE_NOT_LOADED.name());
        }
    }

    /*
     * Inits the evilRegexFinder. This will create the vector and vulnerability objects from the vector.yaml file. And will map the corresponding objects.
     * Which will be important to find possible and subVectors from the list of groupid.
     *
     */
    @Override
    public void init(Map<String, Object> config) {
        // Both "Vulnerabilities" and "Vectors" must be present as maps; a missing key throws
        // NullPointerException. Maps are only added to, so a second init merges into the first.
        Map<String, Object> vulnerabilities = (Map<String, Object>) config.get("Vulnerabilities");
        for (Map.Entry<String, Object> vulnGroup : vulnerabilities.entrySet()) {
            Map<String, Object> vulnGroupObj = (Map<String, Object>) vulnGroup.getValue();
            Vulnerability vulnerability = new Vulnerability(vulnGroup.getKey(), vulnGroupObj);
            vulnerabilityMap.put(vulnerability.getId(), vulnerability);
        }
        Map<String, Object> vectors = (Map<String, Object>) config.get("Vectors");
        for (Map.Entry<String, Object> vectorGroup : vectors.entrySet()) {
            Map<String, Object> vectorObj = (Map<String, Object>) vectorGroup.getValue();
            Vector vector = new Vector(vectorGroup.getKey(), vectorObj);
            // The code and map entries are written once per group id but are the same each time; a
            // vector with no group ids never reaches vectorMap or the code map.
            for (int groupId : vector.getGroupIds()) {
                if (groupIdsVectorMap.get(groupId) == null) {
                    groupIdsVectorMap.put(groupId, new ArrayList<Integer>());
                }
                groupIdsVectorMap.get(groupId).add(vector.getVid());
                vectorMap.put(vector.getVid(), vector);
                // Keeps configured order, so [4,9,2] gives "4,9,2" and would not match a lookup of
                // "2,4,9".
                String code = listToCode(vector.getGroupIds());
                vector.addvectorCode(code);
                if (vectorCodeObjMap.keySet().contains(vector.getVectorCode()) == false) {
                    vectorCodeObjMap.put(vector.getVectorCode(), new ArrayList<Vector>());
                }
                // Vector does not override equals, so this identity check stops one vector object
                // being added once per group id.
                if (vectorCodeObjMap.get(vector.getVectorCode()).contains(vector) == false) {
                    vectorCodeObjMap.get(vector.getVectorCode()).add(vector);
                }
            }
        }
        // Runs only after every vector is loaded, comparing each pair, so the sub-vector search
        // sees all vectors.
        for (Map.Entry<Integer, Vector> vectormapEntry : vectorMap.entrySet()) {
            List<Integer> mainVectorGrpId = new ArrayList<>();
            List<Integer> subVectorGrpId = new ArrayList<>();
            Vector mainVectorObj = vectormapEntry.getValue();
            for (Vector subVector : vectorMap.values()) {
                subVectorGrpId = subVector.getGroupIds();
                mainVectorGrpId = mainVectorObj.getGroupIds();
                if (subVectorGrpId.size() <= mainVectorGrpId.size()) {
                    List<Integer> commonVectorGrpIdList = commonVectorGenerator(subVectorGrpId, mainVectorGrpId);
                    // Equal sizes mean every id of the candidate occurs in the main vector. Main
                    // [1,2,3] with sub [3,1] gives common [3,1] and matches. Sub [1,1] gives [1]
                    // and does not, and each vector without repeated ids is its own sub-vector.
                    if (subVectorGrpId.size() == commonVectorGrpIdList.size()) {
                        mainVectorObj.addSubVector(subVector.getVid());
                    }
                    commonVectorGrpIdList.clear();
                }
            }
            // An id absent from vulnerabilityMap stores a null Vulnerability on the vector.
            Integer vectorVulnId = mainVectorObj.getVulnerability();
            Vulnerability vulnObj = vulnerabilityMap.get(vectorVulnId);
            mainVectorObj.addVulnerabilityObj(vulnObj);
        }
    }

    /*
     * Calculates common group id between subVectors and mainVectors
     *
     */
    private List<Integer> commonVectorGenerator(List<Integer> subVectorGrpId, List<Integer> mainVectorGrpId) {
        // Keeps the sub-vector's distinct ids that appear in the main list, in the sub-vector's
        // order, using linear contains checks.
        List<Integer> commonVectorGrpIdList = new ArrayList<>();
        for (int groupId : subVectorGrpId) {
            if (mainVectorGrpId.contains(groupId) && !commonVectorGrpIdList.contains(groupId)) {
                commonVectorGrpIdList.add(groupId);
            }
        }
        return commonVectorGrpIdList;
    }

    /*
     * Converts the list of elements to comma separated string as one element
     *
     */
    public String listToCode(List<Integer> groupIds) {
        // An empty list gives an empty string; [5,12] gives "5,12". Codes stored by init and
        // lookups in generateCombinations both use this format.
        Iterator<Integer> it = groupIds.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    private Vulnerability getVulnerability(int id) {
        return vulnerabilityMap.get(id);
    }

    private Map<Integer, Vulnerability> getVulnerabilityMap() {
        return vulnerabilityMap;
    }

    public Map<Integer, Vector> getVectorMap() {
        return vectorMap;
    }

    /**
     * Returns the live map, so changes by a caller alter later lookups.
     */
    public Map<String, ArrayList<Vector>> getVectorCodeMap() {
        return vectorCodeObjMap;
    }

    private Map<Integer, ArrayList<Integer>> getGroupIdsVectorMap() {
        return groupIdsVectorMap;
    }


    /*
     * Generates all ordered combinations of the regexGroups starting at the given index
     * and adds every vector whose code matches a combination in the vectorCodeObjMap to possibleVectors.
     *
     */
    private void generateCombinations(int start, List<Integer> regexGroups, List<Integer> output, List<Vector> possibleVectors) {

        // Depth-first over subsequences that keep input order. For [1,2,3] the codes tried are
        // "1", "1,2", "1,2,3", "1,3", "2", "2,3", "3", giving 2^n - 1 lookups. A vector can be
        // added more than once when several subsequences share its code.
        for (int i = start; i < regexGroups.size(); i++) {
            output.add(regexGroups.get(i));
            String code = listToCode(output);
            if (getVectorCodeMap().get(code) != null) {
                for (Vector possibleVectorObj : getVectorCodeMap().get(code)) {
                    possibleVectors.add(possibleVectorObj);
                }
            }
            if (i < regexGroups.size()) {
                // When i + 1 equals the size the recursive loop runs zero times, ending that
                // branch.
                generateCombinations(i + 1, regexGroups, output, possibleVectors);
            }
            // Drops the group just tried so the next sibling starts from the same prefix; without
            // it codes would keep growing across iterations.
            output.remove(output.size() - 1);
        }
    }

    /*
     * Returns possible List of vector for the given regexGroups. Up to 14 groups all combinations are
     * generated; for more groups every vector value is matched against the inputPattern.
     *
     */
    @Override
    public List<Vector> findVectors(List<Integer> regexGroups, Pattern inputPattern) {
        List<Vector> possibleVectors = new ArrayList<>();
        // At 14 groups the enumeration is 16383 lookups; above that the list contents are ignored.
        if (regexGroups.size() <= 14) {
            generateCombinations(start, regexGroups, output, possibleVectors);
        } else {
            for (Vector possibleVectorObj : vectorMap.values()) {
                String value = possibleVectorObj.getValue();
                // Requires the whole value to match the pattern; vectors with no value are
                // skipped.
                if (value != null && inputPattern.matcher(value).matches()) {
                    possibleVectors.add(possibleVectorObj);
                }
            }
        }
        return possibleVectors;
    }

}
