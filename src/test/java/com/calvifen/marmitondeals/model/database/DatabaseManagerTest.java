/*
 * Covers the offline cache and the ORMLite config. The first test writes every stub-server deal
 * twice through DatabaseManager, then checks that deal 1 reads back with each child collection at
 * its expected size, and checks the id, favourite, brand and category queries. The second test
 * deletes the shipped ORMLite config file, regenerates it with DatabaseConfigUtil.main, and
 * compares the two with the generation-date line removed. It writes the shipped bytes back in
 * finally.
 */
package com.calvifen.marmitondeals.model.database;

import static com.calvifen.marmitondeals.model.DealManagerTest.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvifen.marmitondeals.NetworkSupport;
import com.calvifen.marmitondeals.model.DealManagerTest;
import com.calvifen.marmitondeals.model.object.Content;
import com.calvifen.marmitondeals.model.object.Deal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubserver.DealsStubServer;

/** The offline cache through the ORMLite config file, and the tool that writes that file. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private static String ids(Collection<Deal> deals) {
        // Sorted and free of duplicates, so it compares as a fixed string such as "[1, 3]".
        Set<Integer> ids = new TreeSet<>();
        for (Deal d : deals) {
            ids.add(d.getDealId());
        }
        return ids.toString();
    }

    @Test
    public void dealStoredTwiceReadsBackWhole() throws Exception {
        ArrayList<Deal> deals;
        // The server is needed only for the fetch and is stopped before any database work.
        DealsStubServer server = NetworkSupport.startServer();
        try {
            deals = DealManagerTest.serverDeals();
        } finally {
            NetworkSupport.stopServer(server);
        }
        DatabaseManager db = DatabaseManager.getInstance();
        db.createOrUpdateDeals(deals);
        // written again in sequence, deal 3 now a favourite: no duplicate children
        deals.stream().filter(x -> x.getDealId() == 3).findFirst().get().setFavorite(true);
        db.createOrUpdateDeals(deals);

        Deal d = db.getDealWithId(1);
        assertEquals("Crêpes party", d.getTitle());
        assertEquals(1, d.getStores().size());
        assertTrue(d.getPhotoUrlForSize("160x96").endsWith("images/deal1.png?w=160&h=96"));
        assertEquals(1, d.getBrands().size());
        assertEquals(2, d.getCategories().size());
        assertEquals(10, d.getContents().size());
        // Contents are keyed by their order field because the order they are read back in is not
        // asserted.
        Map<Integer, Content> byOrder = new HashMap<>();
        for (Content c : d.getContents()) {
            byOrder.put(c.getOrder(), c);
        }
        assertTrue(byOrder.get(3).getDynamicImage().getUrlImage().endsWith("crepes-fiche.png?w=640&h=640"));
        assertEquals("J'en profite", byOrder.get(4).getCTAButton().getTitle());
        assertEquals("[1, 3]", ids(db.getDealWithIds(Arrays.asList(1, 3))));
        assertEquals("[3]", ids(db.getDealFavorite()));
        // The favourite query returns deal 3 with its two categories loaded.
        assertEquals(2, db.getDealFavorite().get(0).getCategories().size());
        assertEquals("[1, 10, 19]", ids(db.getDealsForBrand(d.getBrands().iterator().next())));
        assertEquals("[1, 2, 8, 10, 19]", ids(db.getDealsForCategory(category(d, 4))));
    }

    @Test
    public void configToolWritesTheProjectsShippedFile() throws Exception {
        // A relative path, so the test depends on the working directory being the module root.
        Path file = Paths.get("src/main/res/raw/ormlite_config.txt");
        byte[] shipped = Files.readAllBytes(file);
        Files.delete(file);
        try {
            DatabaseConfigUtil.main(new String[0]);
            // The regex removes each "generated on" line, so the comparison ignores only the
            // generation date.
            String dateLine = "# generated on .*\n";
            assertEquals(new String(shipped, "UTF-8").replaceAll(dateLine, ""),
                    new String(Files.readAllBytes(file), "UTF-8").replaceAll(dateLine, ""));
        } finally {
            // Puts the shipped file back even when generation or the comparison fails.
            Files.write(file, shipped);
        }
    }
}
