/*
 * Drives /renvovan through the test server: the list with hover and click text, the split between
 * renvovan.usar (view only) and renvovan.admin (manage), load, unload and update from the console,
 * tab completion, and the inventory menu with paging and a panel per product. Each test opens a
 * ServidorDeTeste in try-with-resources, loads jars straight into the ProductManager and then
 * checks sent messages or the open inventory. Because the site refuses the license, commands that
 * load or update end with "not in the license".
 */
package com.renvovan.loader;

import static com.renvovan.loader.ServidorDeTeste.produto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.product.ProductJar;
import com.renvovan.stubs.Console;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** /renvovan, as permissões, o completar e o menu, com produtos carregados atrás da licença recusada. */
class ComandoTest {

    /**
     * Used only in completarPorPermissao, where no messages are read from it, so sharing one
     * instance across tests does not mix output.
     */
    private static final Player ADMIN = new Player("Admin", List.of("renvovan.admin"));

    /**
     * Messages pile up over every command in a test, so contains checks see text from all of them
     * joined by newlines.
     */
    private static String recebido(Player jogador) {
        return String.join("\n", jogador.getMessages());
    }

    /**
     * Colour codes are stripped so titles compare as plain text, e.g. "RenvoVan (1/1)".
     */
    private static String titulo(Player jogador) {
        return ChatColor.stripColor(jogador.getOpenInventory().getTopInventory().getTitle());
    }

    private static Inventory aberto(Player jogador) {
        return jogador.getOpenInventory().getTopInventory();
    }

    /**
     * One author, a description and one command, with version "2.0" under the key "Alpha.jar"; the
     * hover in the first test is built from each of these (v2.0, Autor: Ana, Faz tudo, Comandos:
     * 1).
     */
    private static void carregarAlpha(ServidorDeTeste s) throws Exception {
        s.produtos().loadAll(List.of(produto("Alpha", "author: Ana", "description: Faz tudo",
                "commands:", "  alpha: {}")), Map.of("Alpha.jar", "2.0"));
    }

    @Test
    void listaComEstadoHoverECliqueSoParaAdmin() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            Player admin = new Player("Admin", List.of("renvovan.admin"));
            Player leitor = new Player("Leitor", List.of("renvovan.usar"));
            // Before any product is loaded the list reports that nothing is licensed.
            s.comando(admin, "renvovan");
            assertTrue(recebido(admin).contains("Nenhum plugin licenciado para este servidor."));

            carregarAlpha(s);
            s.comando(admin, "renvovan");
            s.comando(leitor, "renvovan lista");
            // Both players get this hover; only the admin's copy goes on with the manage hint and
            // a click that runs /renvovan menu Alpha.
            String hover = ChatColor.GREEN + "Alpha [hover: Alpha / Estado: Carregado / Versão: v2.0 / Autor: Ana /  / "
                    + "Faz tudo / Comandos: 1";
            assertTrue(ChatColor.stripColor(recebido(admin)).contains("RenvoVan (1/1): "));
            assertTrue(recebido(admin).contains(hover + " /  / Clique no nome para gerenciar] [clique: /renvovan menu Alpha]"));
            assertTrue(recebido(leitor).contains(hover + "]"));
            assertFalse(recebido(leitor).contains("[clique:"));
        }
    }

    @Test
    void permissoesSeparamVerDeGerenciar() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            carregarAlpha(s);
            Player ninguem = new Player("Ninguem", List.of());
            s.comando(ninguem, "renvovan lista");
            // Without either permission the only reply is the prefixed refusal.
            assertEquals(List.of("§8[§bRenvoVan§8] §r§cSem permissão."), ninguem.getMessages());

            Player leitor = new Player("Leitor", List.of("renvovan.usar"));
            s.comando(leitor, "renvovan lista");
            s.comando(leitor, "renvovan status");
            assertTrue(recebido(leitor).contains("Alpha [hover:"));
            assertTrue(recebido(leitor).contains("Status da licença"));
            // All four manage actions, the shortcut "renvovan Alpha" among them, get the same
            // view-only reply, so the count is 4, Alpha stays loaded and no menu opens.
            for (String linha : List.of("renvovan carregar Alpha", "renvovan descarregar Alpha", "renvovan menu", "renvovan Alpha")) {
                s.comando(leitor, linha);
            }
            assertEquals(4, leitor.getMessages().stream().filter(m -> m.contains("Você só pode ver a lista")).count());
            assertNotNull(s.produtos().get("Alpha"));
            assertNull(leitor.getOpenInventory());
        }
    }

    @Test
    void carregarDescarregarEAtualizarPeloConsole() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            carregarAlpha(s);
            Console console = s.servidor.getConsole();
            // No argument gives usage, Alpha is already loaded, Beta is not in the license, and
            // unloading Beta finds nothing loaded.
            s.comando(console, "renvovan carregar");
            s.comando(console, "renvovan carregar Alpha");
            s.comando(console, "renvovan carregar Beta");
            s.comando(console, "renvovan descarregar Alpha");
            s.comando(console, "renvovan descarregar Beta");
            s.comando(console, "renvovan atualizar Alpha");
            String texto = ChatColor.stripColor(String.join("\n", console.getMessages()));
            assertTrue(texto.contains("Uso: /renvovan carregar <plugin>"));
            assertTrue(texto.contains("Alpha já está carregado."));
            assertTrue(texto.contains("Beta não está na licença deste servidor."));
            assertTrue(texto.contains("Alpha descarregado."));
            assertTrue(texto.contains("Plugin não carregado: Beta"));
            assertNull(s.produtos().get("Alpha"));
            // atualizar revalida antes: o site recusa e Alpha não está na licença.
            assertTrue(texto.contains("Atualizando Alpha...\nAlpha não está na licença deste servidor."));
            // One validate comes from start-up and one from atualizar revalidating first.
            assertEquals(2, s.site.getRequests().stream().filter(p -> p.startsWith("POST /api/license/validate")).count());
        }
    }

    @Test
    void menuSoAbreNoJogoEAtalhoAbreOPainel() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            carregarAlpha(s);
            s.comando(s.servidor.getConsole(), "renvovan menu");
            assertTrue(String.join("", s.servidor.getConsole().getMessages()).contains("O menu só abre no jogo."));

            Player admin = new Player("Admin", List.of("renvovan.admin"));
            s.comando(admin, "renvovan menu");
            assertEquals("RenvoVan (1/1)", titulo(admin));
            // The lowercase shortcut still finds Alpha, and the panel title keeps the typed
            // "alpha"; slot 13 shows a redstone block while loaded, which becomes "Carregar" after
            // unloading.
            s.comando(admin, "renvovan alpha");
            assertEquals("alpha", titulo(admin));
            assertEquals(Material.REDSTONE_BLOCK, aberto(admin).getItem(13).getType());
        }
    }

    @Test
    void completarPorPermissao() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            carregarAlpha(s);
            CommandMap comandos = Bukkit.getServer().getCommandMap();
            Player leitor = new Player("Leitor", List.of("renvovan.usar"));
            // The admin sees all six subcommands and prefixes match without case ("CAR" gives
            // carregar, "a" gives Alpha); the reader gets only lista and status and no product
            // names.
            assertEquals(List.of("lista", "menu", "status", "carregar", "descarregar", "atualizar"),
                    comandos.tabComplete(ADMIN, "renvovan "));
            assertEquals(List.of("carregar"), comandos.tabComplete(ADMIN, "renvovan CAR"));
            assertEquals(List.of("lista", "status"), comandos.tabComplete(leitor, "renvovan "));
            assertEquals(List.of("Alpha"), comandos.tabComplete(ADMIN, "renvovan descarregar a"));
            assertEquals(List.of(), comandos.tabComplete(leitor, "renvovan descarregar "));
        }
    }

    @Test
    void listaDoMenuPaginaAbreOPainelENaoSoltaItens() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            List<ProductJar> jars = new ArrayList<>();
            // 46 products P00 to P45; a page shows 45 in slots 0 to 44, so P45 falls on page 2 and
            // the title reads 1/2.
            for (int i = 0; i < 46; i++) jars.add(produto(String.format("P%02d", i)));
            assertEquals(46, s.produtos().loadAll(jars, Map.of()));

            Player admin = new Player("Admin", List.of("renvovan.admin"));
            s.comando(admin, "renvovan menu");
            assertEquals("RenvoVan (1/2)", titulo(admin));
            assertEquals("P44", ChatColor.stripColor(aberto(admin).getItem(44).getItemMeta().getDisplayName()));
            assertNull(aberto(admin).getItem(45));
            // Slot 53 holds the next-page arrow, slot 49 the summary with the loaded count, and on
            // page 2 slot 45 the previous-page arrow.
            assertEquals(Material.ARROW, aberto(admin).getItem(53).getType());
            assertTrue(aberto(admin).getItem(49).getItemMeta().getLore().contains("§7Carregados: §a46"));

            s.servidor.click(admin, 53);
            assertEquals("RenvoVan (2/2)", titulo(admin));
            assertEquals(Material.ARROW, aberto(admin).getItem(45).getType());

            // O clique é cancelado: o item fica no menu.
            s.servidor.click(admin, 49);
            assertNotNull(aberto(admin).getItem(49));
            // Dragging in the menu is cancelled as well.
            assertTrue(Bukkit.getPluginManager().callEvent(new InventoryDragEvent(admin.getOpenInventory())).isCancelled());

            // Slot 0 of page 2 holds P45, the 46th product, so the click opens its panel.
            s.servidor.click(admin, 0);
            assertEquals("P45", titulo(admin));
        }
    }

    @Test
    void painelDescarregaMostraOErroEVolta() throws Exception {
        try (ServidorDeTeste s = new ServidorDeTeste()) {
            carregarAlpha(s);
            // Orfao depends on a product that is absent, so it stays unloaded with an error kept
            // for it.
            s.produtos().loadAll(List.of(produto("Orfao", "depend: [Ausente]")), Map.of());
            Player admin = new Player("Admin", List.of("renvovan.admin"));

            s.comando(admin, "renvovan menu Alpha");
            // Slot 13 on a loaded product's panel unloads it and the same panel is shown again.
            s.servidor.click(admin, 13);
            assertNull(s.produtos().get("Alpha"));
            assertTrue(recebido(admin).contains("Alpha descarregado."));
            assertEquals("Alpha", titulo(admin));
            assertEquals(ChatColor.GREEN + "Carregar", aberto(admin).getItem(13).getItemMeta().getDisplayName());

            s.comando(admin, "renvovan menu Orfao");
            // Slot 15 prints the last error, wrapped over grey lines.
            s.servidor.click(admin, 15);
            assertTrue(recebido(admin).contains("Último erro de Orfao:\n§7  Depende de Ausente, que não está\n§7  presente."));

            // Slot 22 goes back to the list; Alpha is unloaded and Orfao failed, so it is still
            // one page.
            s.servidor.click(admin, 22);
            assertEquals("RenvoVan (1/1)", titulo(admin));
        }
    }
}
