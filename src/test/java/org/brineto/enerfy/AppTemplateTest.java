/*
 * Checks that an AppTemplate keeps its fields through writeToJson and readFromJson and through a
 * Parcel, that a server listing without a status reads as OnServer, and that the status ordinals
 * keep the ready states after Downloaded.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Template loading rests on a template's status, version and zip file surviving templates.json and an Intent. */
@RunWith(RobolectricTestRunner.class)
public class AppTemplateTest extends AppTestBase {

    /**
     * Compares every field that has a getter; the base URL has none and is left unchecked.
     */
    private static void assertSame(AppTemplate expected, AppTemplate actual) {
        assertEquals(expected.getTemplateName(), actual.getTemplateName());
        assertEquals(expected.getTemplateVersion(), actual.getTemplateVersion());
        assertEquals(expected.getReplaceTime(), actual.getReplaceTime());
        assertEquals(expected.getTemplateUrl(), actual.getTemplateUrl());
        assertEquals(expected.getEndTime(), actual.getEndTime());
        assertEquals(expected.getLocalZipFile(), actual.getLocalZipFile());
        assertEquals(expected.getTemplateStatus(), actual.getTemplateStatus());
    }

    @Test
    public void templateSurvivesTemplatesJsonAndParcel() throws Exception {
        AppTemplate template = new AppTemplate("App", 3, 60, "http://host/AppViews/0",
                "http://host/AppViews/0/App3.zip", new Date(1767225600000L), "/data/PreTemplates/App3.zip",
                AppTemplate.TemplateStatus.Downloaded);

        // as TemplateService saves templates.json and reads it back
        String json = new JSONArray().put(template.writeToJson()).toString();
        AppTemplate read = new AppTemplate();
        read.readFromJson(new JSONArray(json).getJSONObject(0));
        assertSame(template, read);

        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name before the fields, and readParcelable finds
        // CREATOR through it.
        parcel.writeParcelable(template, 0);
        // The position must be rewound to 0 before reading, or the read starts after the data.
        parcel.setDataPosition(0);
        AppTemplate unparcelled = parcel.readParcelable(AppTemplate.class.getClassLoader());
        parcel.recycle();
        assertSame(template, unparcelled);
    }

    @Test
    public void serverListingIsOnServerAndStatusOrderKeepsReadyLast() throws Exception {
        AppTemplate listed = new AppTemplate();
        // With no templateStatus key, optInt gives 0, which is OnServer.
        listed.readFromJson(new JSONObject("{\"templateName\":\"App\",\"templateVersion\":2,"
                + "\"templateUrl\":\"http://host/App2.zip\"}"));
        assertEquals(AppTemplate.TemplateStatus.OnServer, listed.getTemplateStatus());
        assertEquals(null, listed.getEndTime());
        assertEquals(null, listed.getLocalZipFile());

        // TemplateService counts a template as ready from Unzipped on
        assertTrue(AppTemplate.TemplateStatus.Downloaded.ordinal() < AppTemplate.TemplateStatus.Unzipped.ordinal());
        assertTrue(AppTemplate.TemplateStatus.FakeReady.ordinal() > AppTemplate.TemplateStatus.Unzipped.ordinal());
    }
}
