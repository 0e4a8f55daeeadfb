/*
 * Collects up to two existing storage directories in insertion order. The primary one goes under
 * "sdCard", then the first existing directory from the colon-separated SECONDARY_STORAGE list goes
 * under "externalSdCard". The map is empty when neither exists.
 */
package de.selnoro.freiwerkelearning.datamanager;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Die Speicherorte des Geraets: der primaere Speicher und, falls vorhanden, eine SD-Karte.
 */
public class ExternalStorage {

    /**
     * Nur existierende Verzeichnisse zaehlen.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new LinkedHashMap<>();

        String primary = System.getenv("EXTERNAL_STORAGE");
        File primaryDir = primary != null ? new File(primary) : Environment.getExternalStorageDirectory();
        if (primaryDir.isDirectory())
            map.put("sdCard", primaryDir);

        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            // For "/a:/b" with /a missing, /b is taken and the loop stops.
            for (String path : secondary.split(":")) {
                File dir = new File(path);
                if (dir.isDirectory()) {
                    map.put("externalSdCard", dir);
                    break;
                }
            }
        }
        return map;
    }
}
