/*
 * Builds one Vulnerability from a JSON object. The instance is created in the constructor, and
 * build fills name, description, both CVSS scores and source into it in turn. Each builder
 * therefore yields a single object, and calling build again rewrites that same one.
 */
package cn.nornerio.model.cli;

import cn.nornerio.common.dependency.CvssV2;
import cn.nornerio.common.dependency.CvssV3;
import cn.nornerio.common.dependency.Vulnerability;

import com.alibaba.fastjson.JSONObject;

public class VulnerablityBuilder {

    private JSONObject jsonObject;

    private Vulnerability vulnerability;

    public VulnerablityBuilder(JSONObject jsonObject) {
        this.vulnerability = new Vulnerability();
        this.jsonObject = jsonObject;
    }

    public Vulnerability build() {
        buildName("name");
        buildDescription("description");
        buildCvssV2("cvssV2");
        // The key read here is "cvssv3" with a lowercase v, unlike "cvssV2" above.
        buildCvssV3("cvssv3");
        buildSource("source");
        return this.vulnerability;
    }

    private void buildSource(String source) {
        String sourceStr = jsonObject.getString(source);
        if (Utils.isNotEmpty(sourceStr)) {
            // valueOf throws IllegalArgumentException unless the text is exactly a Source constant
            // name; the exception leaves build and reaches Utils.getDependencyCheckInfo.
            vulnerability.setSource(Vulnerability.Source.valueOf(sourceStr));
        }
    }

    private void buildCvssV3(String cvssV3) {
        JSONObject cvssV3Json = jsonObject.getJSONObject(cvssV3);
        if (cvssV3Json != null) {
            vulnerability.setCvssV3(cvssV3Json.toJavaObject(CvssV3.class));
        }
    }

    private void buildCvssV2(String cvssV2) {
        JSONObject cvssV2Json = jsonObject.getJSONObject(cvssV2);
        if (cvssV2Json != null) {
            vulnerability.setCvssV2(cvssV2Json.toJavaObject(CvssV2.class));
        }
    }

    private void buildDescription(String description) {
        String descriptionValue = jsonObject.getString(description);
        // Set even when the key is absent, leaving the description null; buildName does the same
        // for the name.
        vulnerability.setDescription(descriptionValue);
    }

    private void buildName(String name) {
        String nameValue = jsonObject.getString(name);
        vulnerability.setName(nameValue);
    }
}
