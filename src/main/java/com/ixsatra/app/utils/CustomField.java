/*
 * Pairs a custom field's declaration with its instance as one value object, whose equality and
 * hash both rely on both parts.
 */
package com.ixsatra.app.utils;

public class CustomField  {

    private final CustomFieldDeclaration declaration;

    private final CustomFieldInstance instance;

    public CustomField(CustomFieldDeclaration declaration, CustomFieldInstance instance) {
        this.declaration = declaration;
        this.instance = instance;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof CustomField) {
            CustomField that = (CustomField) object;
            // Both parts must be equal, and the other object's fields are dereferenced directly.
            return that.declaration.equals(declaration) && that.instance.equals(instance);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Adds the two parts' hashes, so objects that equals accepts as equal always hash alike.
        int hashCode = 0;
        hashCode += HashCodeUtils.hashCodeOf(declaration);
        hashCode += HashCodeUtils.hashCodeOf(instance);

        return hashCode;
    }

    public CustomFieldDeclaration getDeclaration() {
        return declaration;
    }

    public CustomFieldInstance getInstance() {
        return instance;
    }
}
