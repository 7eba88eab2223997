/*
 * Immutable value for one matched definition, as built by DefinitionUpdater.load; definitionId is
 * exposed only through toString.
 */
package com.obdator.engine;

/**
 * A detection: the malware name, its category, the definition id and a custom type.
 */
class DefinitionMetadata {
    private final String name;
    private final DefinitionCategoryEnum category;
    private final int definitionId;
    private final String customType;

    DefinitionMetadata(String name, DefinitionCategoryEnum category, int definitionId) {
        // The three-argument form, used when no custom type is given.
        this(name, category, definitionId, "");
    }

    DefinitionMetadata(String name, DefinitionCategoryEnum category, int definitionId, String customType) {
        this.name = name;
        this.category = category;
        this.definitionId = definitionId;
        this.customType = customType;
    }

    String getName() {
        return name;
    }

    DefinitionCategoryEnum getCategory() {
        return category;
    }

    String getCustomType() {
        return customType;
    }

    @Override
    public String toString() {
        // For example, name "Foo", category Trojan and id 42 give "Foo (Trojan, 42)".
        return name + " (" + category + ", " + definitionId + ")";
    }
}
