package com.renvovan.loader.product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Classloader de um produto, separado do classloader do Loader.
 *
 * <p>As classes e recursos do produto são lidos da memória do jar; o resto (bibliotecas declaradas e
 * classes do pai) é buscado nas URLs das bibliotecas e no classloader pai.
 */
public final class ProductClassLoader extends URLClassLoader {

    static {
        // Parallel capable means locking is per class name, so two threads can race to define the
        // same package below.
        registerAsParallelCapable();
    }

    private final String productName;
    private final ProductJar jar;

    public ProductClassLoader(String productName, ProductJar jar, List<File> libraries, ClassLoader parent)
            throws MalformedURLException {
        // The product jar is not among the URLs; its entries are served from memory. The URLs hold
        // only the resolved libraries.
        super("RenvoVan/" + productName, buildUrls(libraries), parent);
        this.productName = productName;
        this.jar = jar;
    }

    private static URL[] buildUrls(List<File> libraries) throws MalformedURLException {
        URL[] urls = new URL[libraries.size()];
        for (int i = 0; i < libraries.size(); i++) {
            urls[i] = libraries.get(i).toURI().toURL();
        }
        return urls;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // findClass runs only after the parent fails, so parent classes win over the product's.
        // The jar is still checked before the library URLs.
        byte[] bytes = jar.getEntry(name.replace('.', '/') + ".class");
        if (bytes == null) {
            return super.findClass(name);
        }

        // Define o pacote para que getPackage() funcione nas classes do produto.
        int corte = name.lastIndexOf('.');
        if (corte > 0) {
            String pacote = name.substring(0, corte);
            if (getDefinedPackage(pacote) == null) {
                try {
                    // The package gets no spec or implementation metadata and no seal.
                    definePackage(pacote, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException ignored) {
                    // O pacote já foi definido entre a checagem e a chamada.
                }
            }
        }

        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL findResource(String name) {
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? memoryUrl(name, bytes) : super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        byte[] bytes = jar.getEntry(name);
        if (bytes != null) urls.add(memoryUrl(name, bytes));
        Enumeration<URL> demais = super.findResources(name);
        while (demais.hasMoreElements()) urls.add(demais.nextElement());
        return Collections.enumeration(urls);
    }

    @Override
    public URL getResource(String name) {
        // Unlike classes, resources from the product jar win over the parent.
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? memoryUrl(name, bytes) : super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] bytes = jar.getEntry(name);
        // Each call gets a fresh stream over the same bytes.
        return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
    }

    /**
     * URL sob o esquema {@code renvovan:}, com um handler que lê os bytes já em memória.
     *
     * <p>O host é o nome do produto, para que recursos de mesmo caminho em produtos diferentes tenham URLs
     * diferentes.
     */
    private URL memoryUrl(String name, byte[] bytes) {
        try {
            // The handler is attached to this URL object. Re-parsing its string form elsewhere
            // fails with an unknown protocol, because "renvovan" has no global handler.
            return new URL("renvovan", productName, -1, "/" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                            // Nothing to open; the bytes are already in memory.
                            connected = true;
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }

                        @Override
                        public int getContentLength() {
                            return bytes.length;
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public String toString() {
        return "ProductClassLoader(" + productName + ")";
    }
}
