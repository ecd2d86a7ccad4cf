// Part of the content server's stand-in (see ContentServer): the premium looks (filled in below, as the premium
// job's calls are answered).
package server;

final class PremiumApi {
    private PremiumApi() {
    }

    static void register(ContentServer server) {
    }
}
