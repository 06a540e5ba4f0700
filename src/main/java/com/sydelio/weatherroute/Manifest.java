/*
 * Parses a plain-text manifest whose first line is an integer version and whose later lines are
 * "base,path" pairs. Lines that do not split into exactly two parts are dropped, and a missing or
 * unparsable version line leaves version at -1.
 */
package com.sydelio.weatherroute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class Manifest {

    public final int version;

    public final List<ManifestEntry> entries;

    private Manifest(int version, List<ManifestEntry> entries) {
        this.version = version;
        this.entries = entries;
    }

    static Manifest parse(InputStream input) throws IOException {
        int version = -1;
        List<ManifestEntry> entries = new ArrayList<>();
        String line;
        // The reader uses the platform default charset and is not closed here; the caller owns
        // input.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        // The first line holds the version, every further line is an entry.
        for (int count = 0; (line = reader.readLine()) != null; count++) {
            if (count == 0) {
                version = parseVersion(line);
            } else {
                ManifestEntry entry = parseEntry(line);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }

        return new Manifest(version, entries);
    }

    private static ManifestEntry parseEntry(String line) {
        // split drops trailing empty parts, so "a," gives one part and ",b" gives two with an
        // empty base. "a,b,c" gives three parts and is skipped.
        String[] parts = line.split(",");
        if (parts.length != 2) {
            return null;
        }
        return new ManifestEntry(parts[0], parts[1]);
    }

    private static int parseVersion(String line) {
        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException exc) {
            // "12" gives 12, while " 12" or "v12" give -1.
            return -1;
        }
    }

}
