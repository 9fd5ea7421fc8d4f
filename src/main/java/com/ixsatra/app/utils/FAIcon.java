/*
 * Maps named icons to glyph code points in the bundled faiconfont.ttf, so they can be drawn as
 * text through the FontIcon interface. All constants share one Typeface, loaded lazily from the
 * app's assets. fromCodePoint is the reverse lookup from a code point to its constant.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.graphics.Typeface;

import unnamed.FontIcon;

// Note: Update faiconfont.ttf to include new glyphs as needed.

public enum FAIcon implements FontIcon {
    /**
     * Code points rise with declaration order, so each is unique. Some values in the range, such
     * as 0xe916, 0xe917 and 0xe949, have no constant.
     */
    REMOVE(0xe900),
    ACTIVE(0xe901),
    ADD(0xe902),
    ANDROID_SEARCH(0xe903),
    APPLY(0xe904),
    APPROVED(0xe905),
    ARCHIVE(0xe906),
    ARROWDOWN(0xe907),
    ARROWLEFT(0xe908),
    ARROWRIGHT(0xe909),
    ARROWUP(0xe90a),
    ASSET(0xe90b),
    ASSIGN(0xe90c),
    ATTACH(0xe90d),
    BARCODE(0xe90e),
    CALENDAR(0xe90f),
    CALL(0xe910),
    CANCEL(0xe911),
    CLONE_MOBILE(0xe912),
    CLONE(0xe913),
    COMPLETE(0xe914),
    CONTACT(0xe915),
    CREW_LEAD(0xe918),
    CUSTOMER(0xe91b),
    DASHBOARD(0xe91c),
    DECLINE(0xe91d),
    DELETE_ATTACHMENT_CACHE(0xe91e),
    DESCRIPTION(0xe91f),
    DISPATCH(0xe920),
    DOWNLOAD_ATTACHMENTS(0xe921),
    EDIT(0xe922),
    EXPORT(0xe923),
    FILTER(0xe924),
    HISTORY(0xe925),
    HOME(0xe926),
    IMPORT(0xe927),
    INFORMATION(0xe928),
    INVOICE(0xe929),
    ITEM(0xe92a),
    JOB_LEAD(0xe92b),
    JOB(0xe92c),
    JOBS_MAPVIEW(0xe92d),
    JOBS_STANDARDVIEW(0xe92e),
    LAPTOP(0xe930),
    LINK_BREAK(0xe931),
    LINK(0xe932),
    LIST(0xe933),
    MAIL(0xe935),
    MAPPING(0xe936),
    MULTICREW_SINGULAR(0xe937),
    NEW_ASSET(0xe938),
    NEW_ATTACH(0xe939),
    NEW_CONTACT(0xe93a),
    NEW_CUSTOMER(0xe93b),
    NEW_INVOICE(0xe93c),
    NEW_ITEM(0xe93d),
    NEW_JOB(0xe93e),
    NEW_MAPPING(0xe93f),
    NEW_QUOTE(0xe940),
    NEW_TASK(0xe941),
    NEW_USER(0xe942),
    NOSHOW(0xe943),
    NOTES(0xe944),
    ON_HOLD(0xe945),
    PAUSE(0xe946),
    PENDING(0xe947),
    PICKLIST(0xe948),
    PRINT(0xe94a),
    QUOTE(0xe94b),
    REASSIGN(0xe94c),
    RECEIVE(0xe94d),
    REJECTED(0xe94e),
    REPORTS(0xe94f),
    ROUTE(0xe950),
    SAVE(0xe951),
    SCHEDULED(0xe952),
    SEARCH(0xe953),
    SEND_ATTACHMENT(0xe954),
    SEND_INVOICE(0xe955),
    SEND_JOB(0xe956),
    SETTINGS(0xe957),
    SUPPLIER(0xe958),
    SYNC(0xe959),
    TARGET(0xe95a),
    TASK(0xe95b),
    TIMESHEET(0xe95c),
    TOOLS(0xe95d),
    TRANSFER(0xe95e),
    TRASH(0xe95f),
    TRAVEL(0xe960),
    TRAVELSTART(0xe961),
    TRAVELSTOP(0xe962),
    UNASSIGN(0xe963),
    USER(0xe964),
    WARNING(0xe965),
    ZCOST(0xe966),
    ZOOM(0xe967),
    ZPRICE(0xe968);

    private final int codePoint;

    FAIcon(int codePoint) {
        this.codePoint = codePoint;
    }

    /**
     * Static, so all constants share one cached font once it loads.
     */
    private static Typeface typeface;

    /**
     * Scans every constant in order; a code point with no constant returns null.
     */
    public static FAIcon fromCodePoint(int codePoint) {
        for (FAIcon icon : FAIcon.values()) {
            if (icon.codePoint == codePoint) {
                return icon;
            }
        }
        return null;
    }

    @Override
    public Typeface getTypeface(Context context) {
        // Loaded on the first call. If loading fails, the error is reported and null is returned,
        // and the next call tries again because the field stays null.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "faiconfont.ttf");
            } catch (Exception e) {
                CrashReporting.recordException(e);
            }
        }
        return typeface;
    }

    @Override
    public int getCodePoint() {
        return codePoint;
    }
}
