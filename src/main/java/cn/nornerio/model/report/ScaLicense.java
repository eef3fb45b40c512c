/*
 * Carries one license's risk, identifier, name and reference for a dependency.
 */
package cn.nornerio.model.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScaLicense{
    private String risk;
    private String licenseId;
    private String name;
    private String reference;
}
