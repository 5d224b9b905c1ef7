/*
 * Holds the outcome of one validation, built only through the static factories. The valid factory
 * stores the license id, server name, endereco and the plugin list it is given, with error and
 * code null. The invalid factories set the error text, optionally a code and endereco, licenseId 0
 * and an empty immutable plugin list. Fields are final, so a response never changes after
 * creation.
 */
package com.renvovan.loader.license;

import java.util.List;

/** Resposta da validação da licença pelo site. */
public final class LicenseResponse {

    private final boolean valid;
    private final String error;
    private final String code;
    // endereco informado pelo site na resposta; pode ser null.
    private final String endereco;
    private final int licenseId;
    private final String serverName;
    private final List<LicensedPlugin> plugins;

    /**
     * Private, so every instance comes from valid or one of the two invalid factories.
     */
    private LicenseResponse(boolean valid, String error, String code, String endereco,
                            int licenseId, String serverName, List<LicensedPlugin> plugins) {
        this.valid = valid;
        this.error = error;
        this.code = code;
        this.endereco = endereco;
        this.licenseId = licenseId;
        this.serverName = serverName;
        this.plugins = plugins;
    }

    public static LicenseResponse valid(int licenseId, String serverName, String endereco,
                                        List<LicensedPlugin> plugins) {
        return new LicenseResponse(true, null, null, endereco, licenseId, serverName, plugins);
    }

    public static LicenseResponse invalid(String error) {
        // List.of() is immutable, so a caller adding to the plugins of an invalid response gets
        // UnsupportedOperationException.
        return new LicenseResponse(false, error, null, null, 0, null, List.of());
    }

    public static LicenseResponse invalid(String error, String code, String endereco) {
        return new LicenseResponse(false, error, code, endereco, 0, null, List.of());
    }

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return error;
    }

    /** Código estruturado de erro quando o site envia. */
    public String getCode() {
        return code;
    }

    /** Endereco informado pelo site, quando presente (pode ser null). */
    public String getEndereco() {
        return endereco;
    }

    public int getLicenseId() {
        return licenseId;
    }

    public String getServerName() {
        return serverName;
    }

    public List<LicensedPlugin> getPlugins() {
        return plugins;
    }
}
