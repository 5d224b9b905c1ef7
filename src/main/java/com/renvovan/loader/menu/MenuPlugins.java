/*
 * Builds the chest menus that list and manage plugins, and handles clicks on them. abrirLista
 * fills a 54-slot page with one glass pane per name, plus paging arrows and a summary star. The
 * names are the licensed ones plus any loaded products. Clicking a pane calls abrirPlugin, a
 * 27-slot panel whose slots 11, 13, 15 and 22 run update, load or unload, error printing and back.
 * Each inventory carries a Tela holder recording screen type, plugin name and page, which the
 * click and drag handlers use to recognise these menus, cancel item movement and route the raw
 * slot.
 */
package com.renvovan.loader.menu;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.product.LoadedProduct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu visual de gerenciamento dos plugins.
 */
public final class MenuPlugins implements Listener {

    /**
     * Names fill slots 0–44, and the bottom row (45–53) is kept for the arrows and the summary.
     * This size also drives the page arithmetic in abrirLista.
     */
    private static final int POR_PAGINA = 45;
    private static final int SLOT_ANTERIOR = 45;
    private static final int SLOT_RESUMO = 49;
    private static final int SLOT_PROXIMA = 53;

    private enum Tipo { LISTA, PLUGIN }

    /**
     * Holder attached to every menu inventory, and its presence as the holder is how telaDe tells
     * these menus apart from any other inventory. plugin is null on list screens and pagina is 0
     * on plugin screens.
     */
    private static final class Tela implements InventoryHolder {
        private final Tipo tipo;
        private final String plugin;
        private final int pagina;
        /**
         * Assigned right after createInventory, because the holder has to exist before the
         * inventory is created, so getInventory returns null until then.
         */
        private Inventory inventario;

        private Tela(Tipo tipo, String plugin, int pagina) {
            this.tipo = tipo;
            this.plugin = plugin;
            this.pagina = pagina;
        }

        @Override
        public Inventory getInventory() {
            return inventario;
        }
    }

    private final RenvoVanBootstrap loader;

    public MenuPlugins(RenvoVanBootstrap loader) {
        this.loader = loader;
    }

    /**
     * Lista todos os plugins licenciados, carregados, falhos ou com atualização pendente.
     * Clique em uma peça para abrir os detalhes/ações.
     */
    public void abrirLista(Player jogador, int pagina) {
        List<String> nomes = nomesOrdenados();
        // Rounds up and never drops below 1, so an empty list still shows one page; 46 names give
        // ceil(46/45) = 2 pages.
        int paginas = Math.max(1, (int) Math.ceil(nomes.size() / (double) POR_PAGINA));
        // Clamps the request into 0..paginas-1, so the arrows' pagina±1 or a page from a list that
        // has since shrunk still opens a real page; asking for 5 with 2 pages opens index 1.
        int atual = Math.max(0, Math.min(pagina, paginas - 1));

        Tela tela = new Tela(Tipo.LISTA, null, atual);
        Inventory inv = Bukkit.createInventory(tela, 54,
                ChatColor.DARK_AQUA + "RenvoVan " + ChatColor.DARK_GRAY + "(" + (atual + 1) + "/" + paginas + ")");
        tela.inventario = inv;

        int inicio = atual * POR_PAGINA;
        // Stops at the page size or at the end of the list; with 46 names, page index 1 places
        // only name 45, in slot 0.
        for (int i = 0; i < POR_PAGINA && inicio + i < nomes.size(); i++) {
            inv.setItem(i, itemDoPlugin(nomes.get(inicio + i)));
        }

        // Arrows appear only when a neighbouring page exists; otherwise those slots stay empty and
        // clicks on them are dropped by the AIR check.
        if (atual > 0) {
            inv.setItem(SLOT_ANTERIOR, item(Material.ARROW, ChatColor.WHITE + "Página anterior", List.of()));
        }
        if (atual < paginas - 1) {
            inv.setItem(SLOT_PROXIMA, item(Material.ARROW, ChatColor.WHITE + "Próxima página", List.of()));
        }

        inv.setItem(SLOT_RESUMO, itemResumo(nomes));
        jogador.openInventory(inv);
    }

    /**
     * Painel de ações de um plugin: carregar, descarregar, atualizar e ler o erro.
     */
    public void abrirPlugin(Player jogador, String nome) {
        Tela tela = new Tela(Tipo.PLUGIN, nome, 0);
        Inventory inv = Bukkit.createInventory(tela, 27, ChatColor.DARK_AQUA + nome);
        tela.inventario = inv;

        // A null product means the plugin is not loaded, and a failure report may exist whether or
        // not it is loaded.
        LoadedProduct produto = loader.getProductManager().get(nome);
        String falha = loader.getProductManager().getFalha(nome);
        boolean carregado = produto != null;

        // Reuses the list pane as a status header, and clicks on slot 4 fall through to the
        // default branch.
        inv.setItem(4, itemDoPlugin(nome));

        inv.setItem(11, item(Material.ANVIL, ChatColor.AQUA + "Atualizar",
                List.of(ChatColor.GRAY + "Baixa a versão que a licença",
                        ChatColor.GRAY + "resolve agora e reinicia o plugin.",
                        "",
                        loader.temAtualizacao(nome)
                                ? ChatColor.GREEN + "Há versão nova: v" + loader.versaoLicenciada(nome)
                                : ChatColor.DARK_GRAY + "Já está na versão da licença.")));

        // The icon reflects the state when the panel opened, but cliqueNoPlugin rechecks the live
        // state before acting.
        if (carregado) {
            inv.setItem(13, item(Material.REDSTONE_BLOCK, ChatColor.RED + "Descarregar",
                    List.of(ChatColor.GRAY + "Desliga o plugin agora.", ChatColor.DARK_GRAY + "Volta no próximo start do servidor.")));
        } else {
            inv.setItem(13, item(Material.EMERALD_BLOCK, ChatColor.GREEN + "Carregar",
                    List.of(ChatColor.GRAY + "Liga o plugin sem reiniciar o servidor.")));
        }

        inv.setItem(15, falha == null
                ? item(Material.GRAY_DYE, ChatColor.GRAY + "Sem erros",
                List.of(ChatColor.DARK_GRAY + "Este plugin não registrou falhas."))
                : item(Material.BOOK, ChatColor.GOLD + "Relatório de erro", quebrar(falha)));

        inv.setItem(22, item(Material.BARRIER, ChatColor.WHITE + "Voltar", List.of()));
        jogador.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void aoClicar(InventoryClickEvent evento) {
        Tela tela = telaDe(evento.getView().getTopInventory());
        if (tela == null) return;

        // Cancels before any other check, so every click made while the menu is on top is blocked,
        // including clicks and shift-clicks in the player's own inventory.
        evento.setCancelled(true);
        evento.setResult(Event.Result.DENY);

        if (!(evento.getWhoClicked() instanceof Player jogador)) return;

        // Reenvia o inventário ao jogador no próximo tick, depois do clique cancelado.
        Bukkit.getScheduler().runTask(loader, jogador::updateInventory);

        ItemStack clicado = evento.getCurrentItem();
        if (clicado == null || clicado.getType() == Material.AIR) return;
        // Raw slots at or beyond the top inventory's size belong to the player's inventory, so
        // only menu slots are routed.
        if (evento.getRawSlot() >= evento.getView().getTopInventory().getSize()) return;

        if (tela.tipo == Tipo.LISTA) {
            cliqueNaLista(jogador, tela, evento.getRawSlot(), clicado);
        } else {
            cliqueNoPlugin(jogador, tela, evento.getRawSlot());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void aoArrastar(InventoryDragEvent evento) {
        // Any drag is cancelled while one of these menus is the top inventory, whichever slots it
        // touches.
        if (telaDe(evento.getView().getTopInventory()) == null) return;
        evento.setCancelled(true);
        if (evento.getWhoClicked() instanceof Player jogador) {
            Bukkit.getScheduler().runTask(loader, jogador::updateInventory);
        }
    }

    private Tela telaDe(Inventory inventario) {
        return inventario != null && inventario.getHolder() instanceof Tela tela ? tela : null;
    }

    private void cliqueNaLista(Player jogador, Tela tela, int slot, ItemStack clicado) {
        if (slot == SLOT_ANTERIOR) {
            abrirLista(jogador, tela.pagina - 1);
            return;
        }
        if (slot == SLOT_PROXIMA) {
            abrirLista(jogador, tela.pagina + 1);
            return;
        }
        // The remaining bottom-row slots hold only the summary star or nothing, so they have no
        // action.
        if (slot >= POR_PAGINA) return;

        ItemMeta meta = clicado.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        // The name comes back from the display name with colours stripped; this works because
        // itemDoPlugin names the pane with just a colour plus the name.
        abrirPlugin(jogador, ChatColor.stripColor(meta.getDisplayName()));
    }

    private void cliqueNoPlugin(Player jogador, Tela tela, int slot) {
        String nome = tela.plugin;
        switch (slot) {
            case 11 -> {
                jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Atualizando " + nome + "...");
                jogador.closeInventory();
                // Closes the menu before the loader works, and the callback reopens the panel once
                // it reports back.
                loader.atualizar(nome, jogador, resultado -> reabrir(jogador, nome));
            }
            case 13 -> {
                // Decides between unload and load from the live state at click time, not from the
                // icon shown.
                if (loader.getProductManager().get(nome) != null) {
                    boolean ok = loader.descarregar(nome);
                    jogador.sendMessage(prefixo() + (ok
                            ? ChatColor.GREEN + nome + " descarregado."
                            : ChatColor.RED + "Não foi possível descarregar " + nome + "."));
                    // Unloading returns a result directly, so the panel is redrawn at once with
                    // the new state.
                    abrirPlugin(jogador, nome);
                } else {
                    jogador.sendMessage(prefixo() + ChatColor.YELLOW + "Carregando " + nome + "...");
                    jogador.closeInventory();
                    loader.carregar(nome, jogador, resultado -> reabrir(jogador, nome));
                }
            }
            case 15 -> {
                String falha = loader.getProductManager().getFalha(nome);
                // Clicking the "no errors" dye does nothing.
                if (falha == null) return;
                jogador.sendMessage(prefixo() + ChatColor.GOLD + "Último erro de " + nome + ":");
                for (String linha : quebrar(falha)) {
                    // Strips the grey that quebrar put on each line and re-prefixes it with an
                    // indent for chat.
                    jogador.sendMessage(ChatColor.GRAY + "  " + ChatColor.stripColor(linha));
                }
                jogador.sendMessage(ChatColor.DARK_GRAY + "  A pilha completa está no console do servidor.");
            }
            case 22 -> abrirLista(jogador, 0);
            default -> {
            }
        }
    }

    /**
     * Skips players who have left; otherwise runTask reopens the panel on the server's main thread
     * on a later tick, wherever the callback ran.
     */
    private void reabrir(Player jogador, String nome) {
        if (!jogador.isOnline()) return;
        Bukkit.getScheduler().runTask(loader, () -> abrirPlugin(jogador, nome));
    }

    private ItemStack itemDoPlugin(String nome) {
        LoadedProduct produto = loader.getProductManager().get(nome);
        String falha = loader.getProductManager().getFalha(nome);
        String licenciada = loader.versaoLicenciada(nome);

        Material vidro;
        String estado;
        // Not loaded is red, whether it failed or was unloaded. Loaded with a newer licensed
        // version is light blue, and loaded and current is lime. Updates are checked only for
        // loaded plugins.
        if (produto == null) {
            vidro = Material.RED_STAINED_GLASS_PANE;
            estado = falha != null ? ChatColor.RED + "Falhou ao carregar" : ChatColor.RED + "Descarregado";
        } else if (loader.temAtualizacao(nome)) {
            vidro = Material.LIGHT_BLUE_STAINED_GLASS_PANE;
            estado = ChatColor.AQUA + "Atualização disponível";
        } else {
            vidro = Material.LIME_STAINED_GLASS_PANE;
            estado = ChatColor.GREEN + "Carregado";
        }

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Estado: " + estado);

        if (produto != null) {
            lore.add(ChatColor.GRAY + "Versão: " + ChatColor.WHITE + "v" + produto.getLicensedVersion());
            // The licensed version is shown only when it differs from the loaded one.
            if (licenciada != null && !licenciada.equals(produto.getLicensedVersion())) {
                lore.add(ChatColor.GRAY + "Na licença: " + ChatColor.AQUA + "v" + licenciada);
            }
            List<String> autores = produto.getDescription().getAuthors();
            if (!autores.isEmpty()) {
                lore.add(ChatColor.GRAY + "Autor: " + ChatColor.WHITE + String.join(", ", autores));
            }
        } else if (licenciada != null) {
            lore.add(ChatColor.GRAY + "Na licença: " + ChatColor.WHITE + "v" + licenciada);
        }

        if (falha != null) {
            lore.add("");
            lore.add(ChatColor.GOLD + "Tem relatório de erro");
        }

        lore.add("");
        lore.add(ChatColor.YELLOW + "Clique para gerenciar");

        // The name is red when not loaded, and cliqueNaLista strips that colour to recover it.
        return item(vidro, (produto == null ? ChatColor.RED : ChatColor.WHITE) + nome, lore);
    }

    private ItemStack itemResumo(List<String> nomes) {
        // The loaded count comes from the product manager, while the update count is taken over
        // the listed names.
        int carregados = loader.getProductManager().count();
        int atualizaveis = 0;
        for (String nome : nomes) {
            if (loader.temAtualizacao(nome)) atualizaveis++;
        }

        return item(Material.NETHER_STAR, ChatColor.AQUA + "RenvoVan", List.of(
                ChatColor.GRAY + "Licenciados: " + ChatColor.WHITE + nomes.size(),
                ChatColor.GRAY + "Carregados: " + ChatColor.GREEN + carregados,
                ChatColor.GRAY + "Com atualização: " + ChatColor.AQUA + atualizaveis,
                "",
                ChatColor.DARK_GRAY + "Verde carregado · azul atualização · vermelho fora"));
    }

    private ItemStack item(Material material, String nome, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(nome);
            // Lore is set only when there are lines, so plain buttons carry a name alone.
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private List<String> nomesOrdenados() {
        List<String> nomes = new ArrayList<>(loader.nomesLicenciados());
        for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
            // Matches case-insensitively, so a loaded product whose name differs only in case from
            // a licensed one is not added twice; the licensed spelling is kept.
            if (nomes.stream().noneMatch(n -> n.equalsIgnoreCase(produto.getName()))) {
                nomes.add(produto.getName());
            }
        }
        // Sorts case-insensitively, giving a fixed order so page slices stay consistent between
        // openings.
        nomes.sort(Comparator.comparing(String::toLowerCase));
        return nomes;
    }

    private List<String> quebrar(String texto) {
        List<String> linhas = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        for (String palavra : texto.split(" ")) {
            // Starts a new line when the buffer, which includes the trailing spaces, plus the next
            // word would exceed 40. With 38 characters buffered, a 5-letter word moves down (43 >
            // 40). A single word over 40 characters still gets its own line, because the buffer is
            // empty.
            if (atual.length() > 0 && atual.length() + palavra.length() > 40) {
                linhas.add(ChatColor.GRAY + atual.toString().trim());
                atual.setLength(0);
            }
            atual.append(palavra).append(' ');
        }
        if (atual.length() > 0) {
            linhas.add(ChatColor.GRAY + atual.toString().trim());
        }
        return linhas;
    }

    private String prefixo() {
        // Ends with RESET so the message text after the prefix starts without the prefix's colour.
        return ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "RenvoVan" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;
    }
}
