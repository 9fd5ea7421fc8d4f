/*
 * Keeps one process-wide JSON object of per-entity settings and answers lookups against it. The
 * object comes from setSettings, or else from app settings on first use. Each lookup reads the
 * section named by the entity, then a field inside it: custom_fields as an array, and attributes,
 * workflows and permissions as objects. A missing section or field becomes an empty JSON value or
 * the caller's default.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.FAApplication;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entities {

    public enum Permissions {
        CREATE, DELETE, LIST, UPDATE, VIEW
    }

    private JSONObject settingsJson;
    /**
     * Created eagerly; the private constructor prevents other instances.
     */
    private final static Entities instance = new Entities();

    private Entities() {}

    public static Entities getInstance() {
        return instance;
    }

    public void setSettings(JSONObject entities) {
        this.settingsJson = entities;
    }

    private JSONObject getSettings() {
        // Loaded only while nothing is cached, so later settings changes reach lookups only
        // through setSettings.
        if (settingsJson == null) {
            Settings settings = FAApplication.getSettings();
            settingsJson = settings.getEntities();
        }
        return settingsJson;
    }

    private JSONObject getSection(String entityName) throws JSONException {
        return JsonUtils.optJsonObject(getSettings(), entityName, new JSONObject());
    }

    private JSONObject getObject(String entityName, String field, JSONObject defaultValue) {
        // JSON errors are printed and the caller's default is returned.
        try {
            return JsonUtils.optJsonObject(getSection(entityName), field, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private JSONArray getArray(String entityName, String field, JSONArray defaultValue) {
        try {
            return JsonUtils.optJsonArray(getSection(entityName), field, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public CustomFieldDeclaration findCustomFieldDeclaration(String entityName, String customFieldRef) {
        if (StringUtils.isBlank(entityName) || StringUtils.isBlank(customFieldRef)) return null;
        CustomFieldDeclaration field = null;
        JSONArray customFields = getArray(entityName, "custom_fields", new JSONArray());
        // The loop has no break, so when several declarations share the uuid the last one wins.
        // Blank arguments return null before any lookup.
        for (int i = 0; i < customFields.length(); i++) {
            JSONObject customFieldDefinition = customFields.optJSONObject(i);
            if (customFieldDefinition != null) {
                if (customFieldRef.equals(customFieldDefinition.optString("uuid"))) {
                    field = new CustomFieldDeclaration(customFieldDefinition);
                }
            }
        }
        return field;
    }

    public CustomFieldDeclarationMap getCustomFieldDeclarations(String entityName) {
        JSONArray customFields = getArray(entityName, "custom_fields", new JSONArray());
        return new CustomFieldDeclarationMap(customFields);
    }

    private boolean getAttributeFlag(String entityName, String attributeName, String flagName, boolean defaultValue) {
        boolean flag = defaultValue;
        try {
            // Reads the path attributes, attributeName, flagName, where a missing level becomes an
            // empty object.
            JSONObject attributes = getObject(entityName, "attributes", new JSONObject());
            JSONObject attribute = JsonUtils.optJsonObject(attributes, attributeName, new JSONObject());
            flag = JsonUtils.optBooleanWithNullDefault(attribute, flagName, defaultValue, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public boolean hasAttributePermission(String entityName, String attributeName, Permissions permission, boolean defaultValue) {
        // Enum names are lower-cased with Locale.US, so CREATE becomes "create", and a locale such
        // as Turkish cannot turn LIST into another key.
        return getAttributeFlag(entityName, attributeName, permission.toString().toLowerCase(Locale.US), defaultValue);
    }

    public boolean isWorkflowEnabled(String entityName, String workflowName, boolean defaultValue) {
        try {
            JSONObject workflows = getObject(entityName, "workflows", new JSONObject());
            return JsonUtils.optBooleanWithNullDefault(workflows, workflowName, defaultValue, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean hasPermission(String entityName, Permissions permission, boolean defaultValue) {
        // Default to false if entity name is blank
        if (StringUtils.isBlank(entityName)) {
            return false;
        }
        boolean flag = defaultValue;
        try {
            JSONObject permissions = getObject(entityName, "permissions", new JSONObject());
            // The key is the lower-cased enum name inside the entity's permissions object.
            flag = JsonUtils.optBooleanWithNullDefault(permissions, permission.toString().toLowerCase(Locale.US), defaultValue, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

}
