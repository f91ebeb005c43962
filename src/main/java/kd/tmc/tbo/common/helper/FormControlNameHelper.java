/*
 * Reads the entity metadata of one form, whose id is fixed at construction, and builds a map from
 * each field key to its localized display name for use in user messages.
 */
package kd.tmc.tbo.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 表单控件名称：取表单（如估值页面 tbo_plinfo_swap_l）上各字段的显示名称，用于提示信息。
 */
public class FormControlNameHelper {

    private final String formId;

    public FormControlNameHelper(String formId) {
        this.formId = formId;
    }

    /**
     * 字段标识 - 表单上的显示名称。表单没有元数据时返回空集合，调用方改用实体属性的显示名称。
     */
    public Map<String, LocaleString> getFormControlNameMap() {
        Map<String, LocaleString> names = new HashMap<>(16);
        MainEntityType formType;
        try {
            formType = MetadataServiceHelper.getDataEntityType(formId);
        } catch (IllegalArgumentException e) {
            return names;
        }
        if (formType == null) {
            return names;
        }
        for (IDataEntityProperty property : formType.getProperties()) {
            LocaleString displayName = property.getDisplayName();
            // Properties with no display name, or with no value in the current locale, are left
            // out, so callers must handle absent keys.
            if (displayName != null && displayName.getLocaleValue() != null) {
                names.put(property.getName(), displayName);
            }
        }
        return names;
    }
}
