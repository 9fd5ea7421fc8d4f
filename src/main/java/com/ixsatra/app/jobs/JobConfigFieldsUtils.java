/*
 * Turns the job's configurable-field list from the app settings into ConfigurableField entries and
 * renders each one as a title/value row. loadConfigurableFields builds the entries. addFieldView
 * then asks resolveFieldLabel and resolveFieldValue for the row text. Both of those look custom
 * fields up in the Job custom-field declarations, which are fetched once into cfdMap. Checked JSON
 * exceptions escape unchecked through sneakyThrow, and the class is a stateless singleton reached
 * through INSTANCE.
 */
package com.ixsatra.app.jobs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.ConfigurableField;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.TitleValueUIControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("Range")
public final class JobConfigFieldsUtils {

  public static final JobConfigFieldsUtils INSTANCE = new JobConfigFieldsUtils();

  private static final String DEFAULT_BLANK = "";
  /**
   * Placeholder returned when a field has no usable value, so a row is still drawn for that field.
   */
  private static final String DEFAULT_VALUE = "--";

  /**
   * Fetched once when the class is initialised, so every later label and value lookup uses this
   * same map object.
   */
  private static final CustomFieldDeclarationMap cfdMap =
      Entities.getInstance().getCustomFieldDeclarations("Job");

  private JobConfigFieldsUtils() {
  }

  // Loads the job configurable fields from the settings, in the order they are listed there.
  public final List<ConfigurableField> loadConfigurableFields()
  {
    try {
      List<ConfigurableField> configurableFields = new ArrayList<>();

      Settings settings = FAApplication.getSettings();
      JSONArray configFields = settings.getConfigurableFields();
      // optString yields an empty string for an absent key, so an entry missing its type or id is
      // skipped. getJSONObject throws when an element is not an object, and that exception leaves
      // through sneakyThrow.
      for (int q = 0; q < configFields.length(); q++) {
        JSONObject configField = configFields.getJSONObject(q);

        String type = configField.optString("type");
        String id = configField.optString("id");
        if (type.length() > 0 && id.length() > 0) {
          // No value is set here; resolveFieldValue later reads getValue from this entry to fill
          // the row.
          configurableFields.add(
              new ConfigurableField(type, id, null, 4, null)
          );
        }
      }

      return configurableFields;
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Adds one title/value row for the field to linearLayout. It returns the field's id when the
   * field is a custom field that produced a row, and an empty string otherwise. The row uses 3
   * columns in the narrow layout and 2 otherwise. isTablet is passed on to resolveFieldLabel,
   * where it selects the long description label.
   */
  public final String addFieldView(
      ConfigurableField configurableField,
      LinearLayout linearLayout,
      Context context,
      boolean isTablet,
      boolean useNarrowWidth
  ) {
    // The description field is skipped in the narrow layout
    boolean isChargeOutDescription = false;
    if (useNarrowWidth && Objects.equals(configurableField.getId(), CoreFields.Description.instance.getKey())) {
      isChargeOutDescription = true;
    }

    String fieldDesciption = resolveFieldLabel(configurableField, context, isTablet);
    String fieldData = resolveFieldValue(configurableField);
    // resolveFieldValue falls back to "--" rather than to an empty string, so a field with no
    // value still gets a row showing the placeholder.
    if (fieldData.length() > 0 && !isChargeOutDescription) {
      int columns = useNarrowWidth ? 3 : 2;
      if (linearLayout != null) {
        linearLayout.addView(new TitleValueUIControl(context, fieldDesciption, fieldData, columns));
      }
      // The custom field id is returned even when linearLayout is null and no row was actually
      // added.
      if (Objects.equals(configurableField.getType(), ConfigurableFieldType.CustomField.instance.getKey())) {
        String id = configurableField.getId();
        return id != null ? id : DEFAULT_BLANK;
      }
    }
    return DEFAULT_BLANK;
  }

  // Calls addFieldView with false for isTablet and useNarrowWidth when their bits (8 and 0x10) are set in mask.
  public static String addFieldView$default(
      JobConfigFieldsUtils utils,
      ConfigurableField configurableField,
      LinearLayout linearLayout,
      Context context,
      boolean isTablet,
      boolean useNarrowWidth,
      int mask,
      Object marker
  ) {
    return utils.addFieldView(configurableField, linearLayout, context,
        (mask & 8) != 0 ? false : isTablet,
        (mask & 0x10) != 0 ? false : useNarrowWidth);
  }


  /**
   * Fetches a String value containing the value of the provided ConfigurableField.
   * This can be either the value of a CoreField or a CustomField
   */
  private String resolveFieldValue(ConfigurableField configurableField)
  {
    // A core field returns its own value when that value is not blank. A custom field holds a JSON
    // array of instances in its value, and the first instance whose declaration_ref equals the
    // field id and whose display value is not blank wins. Every other case yields "--".
    try {
      String type = configurableField.getType();
      if (Objects.equals(type, ConfigurableFieldType.CoreField.instance.getKey())) {
        if (StringUtils.isNotBlank(configurableField.getValue())) {
          String value = configurableField.getValue();
          return value != null ? value : DEFAULT_VALUE;
        }
      }
      else if (Objects.equals(type, ConfigurableFieldType.CustomField.instance.getKey())) {
        // We have to parse the JSONArray into CustomFieldInstances
        JSONArray cfields = new JSONArray(configurableField.getValue());
        for (int i = 0; i < cfields.length(); i++) {
          JSONObject fieldObject = cfields.getJSONObject(i);

          String declarationUuid;
          // getString throws when declaration_ref is absent, so one instance without a reference
          // aborts the whole lookup through sneakyThrow instead of being skipped.
          if (fieldObject == null || (declarationUuid = fieldObject.getString("declaration_ref")) == null) {
            declarationUuid = "";
          }
          if (Objects.equals(declarationUuid, configurableField.getId())) {

            // The instance is decoded against cfdMap, and the declaration matched to it then
            // formats the display value.
            CustomFieldInstance customField = CustomFieldInstance.fromJson(fieldObject, cfdMap);
            CustomFieldDeclaration decl = cfdMap.findDeclaration(customField);
            String value = customField.getDisplayValue(decl);
            if (StringUtils.isNotBlank(value)) {
              return value;
            }
          }
        }
      }
      return DEFAULT_VALUE;
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }


  /**
   * Fetches a String value containing the name of the provided ConfigurableField.
   * This can be either the value of a CoreField or a CustomField
   */
  private String resolveFieldLabel(
      ConfigurableField configurableField,
      Context context,
      Boolean useLongDesc
  )
  {
    // Only the core Description field and custom fields get a label, and any other field returns
    // an empty string. For example, a custom field whose id equals a declaration's uuid takes that
    // declaration's key as its label.
    String type = configurableField.getType();
    if (Objects.equals(type, ConfigurableFieldType.CoreField.instance.getKey())) {
      // Description is the only core field with a label
      if (Objects.equals(configurableField.getId(), CoreFields.Description.instance.getKey())) {
        // Boolean.TRUE.equals treats a null flag as false, which picks the short description
        // label.
        return context.getString(Boolean.TRUE.equals(useLongDesc) ? R.string.job_view_charge_out_description : R.string.string_description);
      }
    }
    else if (Objects.equals(type, ConfigurableFieldType.CustomField.instance.getKey())) {
      // Linear scan over every declaration in the map; the first uuid match wins.
      for (Object entry : cfdMap.entrySet()) {
        CustomFieldDeclaration declaration = (CustomFieldDeclaration) ((Map.Entry<?, ?>) entry).getValue();
        if (Objects.equals(declaration.getUuid(), configurableField.getId())) {
          String label = declaration.getKey();
          return label != null ? label : DEFAULT_BLANK;
        }
      }
    }
    return DEFAULT_BLANK;
  }

  // Rethrows checked exceptions such as JSONException without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets T be inferred as RuntimeException at each call site, so the original
    // exception is rethrown unchanged. Callers write throw sneakyThrow(...) so the compiler knows
    // control does not continue past the call.
    throw (T) thrown;
  }
}
