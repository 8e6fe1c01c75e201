/*
 * Maps the content type strings received in JSON to enum constants, each holding its lowercase
 * wire name, with a lookup that falls back to TEXT.
 */
package com.calvifen.marmitondeals.model.object;

public enum ContentTypeEnum {
    IMAGE("image"),
    VIDEO("video"),
    TEXT("text"),
    EMBED("embed"),
    EMBEDFB("embedfb"),
    CTABUTTON("ctabutton"),
    DYNAMIQUEIMAGE("dynamicimage"),
    SHARING("sharing");
    private final String type;

    ContentTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Scans every constant for an exact, case-sensitive match; "Video" or null both fall through
     * and return TEXT.
     */
    public static ContentTypeEnum getContentType(String contentTypeString) {
        for (ContentTypeEnum cte : ContentTypeEnum.values())
            if (cte.getType().equals(contentTypeString))
                return cte;
        return TEXT;

    }

    public String getType() {
        return type;
    }
}
