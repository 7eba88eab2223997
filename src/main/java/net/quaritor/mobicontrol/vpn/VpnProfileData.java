package net.quaritor.mobicontrol.vpn;

import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Profile of type "L" holding a name, raw value, id and label exactly as given. No field is
 * validated and any of them may be null.
 */
public class VpnProfileData extends VpnProfileBase {
    public static final String TYPE = "L";

    private final String name;
    private final String value;
    /**
     * Boxed, so a profile can exist without an id.
     */
    private final Integer id;
    private final String label;
    /**
     * Constructs profile with name, value, id and label.
     *
     * @param name - profile name.
     * @param value - profile data/value.
     * @param id - profile id.
     * @param label - profile label.
     */
    public VpnProfileData(final String name, final String value, final Integer id, final String label) {
        super(TYPE);
        this.name = name;
        this.value = value;
        this.id=id;
        this.label=label;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return !StringUtils.isEmpty(name);
    }

    public String getValue() {
        return value;
    }


    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
