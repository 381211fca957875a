/*
 * Decides the client mode by probing the class path for a bundled model resource directory.
 */
package barcodeclient;

public final class ClientMode {
    private ClientMode() {
    }

    /** The thick client bundles its barcode model; without it on the class path the thin one is used. */
    public static boolean usesThickClient() {
        return ClientMode.class.getClassLoader().getResource("mlkit_barcode_models/") != null;
    }
}
