/*
 * Immutable pair of status and path that ItemLoader hands to its listener once per load.
 */
package com.Lanvivio.Musica;

/* LoadResult
    What ItemLoader gives for one item: status 0 with the path to play (a cached file, or a
    stream's URL), or a negative status (-1 error, -2 cancelled, -3 refused) and no path.
 */
final class LoadResult {
    final int status;
    final String path;

    LoadResult(int status, String path) {
        this.status = status;
        this.path = path;
    }
}
