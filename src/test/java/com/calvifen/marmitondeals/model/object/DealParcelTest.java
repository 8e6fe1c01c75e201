/*
 * Checks that a deal parsed from the stub server's online list survives a Parcel round trip
 * together with its child collections. The first deal is written with writeParcelable and the
 * parcel is rewound, then read back with Deal's class loader. The test compares texts, the
 * end-date fields, the photo URL and the sizes of the stores, brands, categories and contents, and
 * checks the content at order 3 (an image) and at order 4 (a CTA button).
 */
package com.calvifen.marmitondeals.model.object;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.model.DealManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.DealsStubServer;

@RunWith(RobolectricTestRunner.class)
public class DealParcelTest {

    @Test
    public void dealFromJsonSurvivesParcelWithChildren() throws Exception {
        Deal deal;
        DealsStubServer server = NetworkSupport.startServer();
        try {
            deal = DealManagerTest.serverDeals().get(0);
        } finally {
            NetworkSupport.stopServer(server);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(deal, 0);
        // The parcel must be rewound before reading, because reading starts at the current data
        // position, which is the end after the write.
        parcel.setDataPosition(0);
        Deal copy = parcel.readParcelable(Deal.class.getClassLoader());
        parcel.recycle();

        assertEquals(deal.getTitle(), copy.getTitle());
        // HTML tags in the short description come back as written.
        assertEquals("Tout pour des <b>crêpes</b> réussies.", copy.getShortDescription());
        assertEquals("Offre terminée", copy.getButtonOutdatedText());
        assertEquals(deal.getEndDateAlertEnabled(), copy.getEndDateAlertEnabled());
        assertEquals("", copy.getEndDateAlertText());
        assertEquals(deal.getEndDate(), copy.getEndDate());
        assertEquals(deal.getPhotoUrlForSize("160x96"), copy.getPhotoUrlForSize("160x96"));
        assertEquals(1, copy.getStores().size());
        assertEquals(1, copy.getBrands().size());
        assertEquals(2, copy.getCategories().size());
        assertEquals(10, copy.getContents().size());
        // Contents are found by their order field. The test asserts only the count and those two
        // entries, not the order of the list.
        for (Content c : copy.getContents()) {
            if (c.getOrder() == 3) {
                assertEquals("image", c.getDynamicImage().getType());
            } else if (c.getOrder() == 4) {
                assertEquals("J'en profite", c.getCTAButton().getTitle());
            }
        }
    }
}
