/*
 * Handles the /renvovan command and its tab completion: it checks two permission levels, then
 * either passes load, unload and update requests to the bootstrap, opens the in-game menu, or
 * prints chat reports. Senders with only renvovan.usar may run lista and status; everything else
 * needs renvovan.admin, including the shortcut of typing a plugin name. The list merges licensed
 * names with loaded products and renders each one as a hover component. For admins each name is
 * also clickable and runs "/renvovan menu <name>", which comes back through onCommand. Status
 * reads the bootstrap's license response and product manager counts.
 */
package com.renvovan.loader.command;

import com.renvovan.loader.RenvoVanBootstrap;
import com.renvovan.loader.license.LicenseClient;
import com.renvovan.loader.license.LicenseResponse;
import com.renvovan.loader.menu.MenuPlugins;
import com.renvovan.loader.product.LoadedProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Comando /renvovan: lista, menu, status, carregar, descarregar e atualizar. */
public final class RenvoVanCommand implements CommandExecutor, TabCompleter {

    /**
     * Chat prefix put in front of every legacy-coloured message. It ends in RESET so the caller's
     * own colour starts clean.
     */
    private static final String PREFIX = ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "RenvoVan"
            + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;

    /**
     * Enough for the read-only subcommands. The admin node below is checked first and also grants
     * them.
     */
    private static final String PERMISSAO_VER = "renvovan.usar";
    private static final String PERMISSAO_ADMIN = "renvovan.admin";

    /**
     * Used both to tell subcommands apart from plugin names in the shortcut check and for
     * first-argument tab completion.
     */
    private static final List<String> SUBCOMANDOS_TODOS =
            List.of("lista", "menu", "status", "carregar", "descarregar", "atualizar");
    /** Subcomandos liberados com renvovan.usar: só olhar, nunca gerenciar. */
    private static final List<String> SUBCOMANDOS_VER = List.of("lista", "status");

    /**
     * Source of license data, the product manager and the load, unload and update actions.
     */
    private final RenvoVanBootstrap loader;
    /**
     * Opens the inventory menus; only called when the sender is a Player.
     */
    private final MenuPlugins menu;

    public RenvoVanCommand(RenvoVanBootstrap loader, MenuPlugins menu) {
        this.loader = loader;
        this.menu = menu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub becomes "lista", which is in SUBCOMANDOS_TODOS, so the shortcut
        // check below never reads args[0] from an empty array. Lowercasing with Locale.ROOT keeps
        // the switch matching on any server locale.
        String sub = args.length == 0 ? "lista" : args[0].toLowerCase(Locale.ROOT);

        boolean admin = sender.hasPermission(PERMISSAO_ADMIN);
        if (!admin && !sender.hasPermission(PERMISSAO_VER)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Sem permissão.");
            return true;
        }

        // Atalho: /renvovan NomeDoPlugin abre o menu no plugin; exige permissão de admin.
        if (!SUBCOMANDOS_TODOS.contains(sub) && ehPlugin(args[0])) {
            // The shortcut builds {"menu", name} so abrirMenu sees the name at index 1, exactly as
            // for "/renvovan menu <name>".
            if (!exigirAdmin(sender, admin)) return true;
            abrirMenu(sender, new String[] {"menu", args[0]});
            return true;
        }

        // lista e status podem ser olhados sem gerenciar; o resto exige admin.
        if (!SUBCOMANDOS_VER.contains(sub) && !exigirAdmin(sender, admin)) return true;

        // Only admins reach here with any subcommand other than lista or status, because
        // exigirAdmin has already returned false for the rest.
        switch (sub) {
            case "lista" -> enviarLista(sender, admin);

            case "status" -> enviarStatus(sender);

            case "menu" -> abrirMenu(sender, args);

            case "carregar" -> {
                if (!temAlvo(sender, label, args, "carregar")) return true;
                sender.sendMessage(PREFIX + ChatColor.YELLOW + "Carregando " + args[1] + "...");
                // The target is passed as typed; the loader resolves it and reports to the sender.
                loader.carregar(args[1], sender, null);
            }

            case "descarregar" -> {
                if (!temAlvo(sender, label, args, "descarregar")) return true;
                // descarregar returns false when nothing by that name is loaded, which is the only
                // case reported as an error here.
                if (loader.descarregar(args[1])) {
                    sender.sendMessage(PREFIX + ChatColor.GREEN + args[1] + " descarregado.");
                    sender.sendMessage(PREFIX + ChatColor.GRAY
                            + "Listeners e tasks só somem de vez reiniciando o servidor.");
                } else {
                    sender.sendMessage(PREFIX + ChatColor.RED + "Plugin não carregado: " + args[1]);
                }
            }

            case "atualizar" -> {
                if (!temAlvo(sender, label, args, "atualizar")) return true;
                sender.sendMessage(PREFIX + ChatColor.YELLOW + "Atualizando " + args[1] + "...");
                loader.atualizar(args[1], sender, null);
            }

            // Reached when the word is neither a subcommand nor a plugin name and the sender
            // passed the admin check.
            default -> sender.sendMessage(PREFIX + ChatColor.RED + "Subcomandos: "
                    + String.join(", ", admin ? SUBCOMANDOS_TODOS : SUBCOMANDOS_VER));
        }
        // Returning true on every path means Bukkit never prints the command's plugin.yml usage;
        // each branch sends its own message.
        return true;
    }

    /** Vale tanto pra um plugin carregado quanto pra um só licenciado e ainda não carregado. */
    private boolean ehPlugin(String nome) {
        // License names match regardless of case, so "/renvovan myplugin" works for "MyPlugin".
        if (loader.getProductManager().get(nome) != null) return true;
        // Licensed names are compared ignoring case; the product manager lookup above decides its
        // own matching.
        for (String licenciado : loader.nomesLicenciados()) {
            if (licenciado.equalsIgnoreCase(nome)) return true;
        }
        return false;
    }

    /** Quem só tem renvovan.usar olha, não mexe. */
    private boolean exigirAdmin(CommandSender sender, boolean admin) {
        // Returns true when the sender may manage. On false it has already told the sender why, so
        // callers just return.
        if (admin) return true;
        sender.sendMessage(PREFIX + ChatColor.RED + "Você só pode ver a lista. Gerenciar exige "
                + ChatColor.WHITE + PERMISSAO_ADMIN + ChatColor.RED + ".");
        return false;
    }

    /**
     * For example, "/rv carregar" with label "rv" replies "Uso: /rv carregar <plugin>", echoing
     * the alias the sender actually typed.
     */
    private boolean temAlvo(CommandSender sender, String label, String[] args, String sub) {
        if (args.length < 2) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Uso: /" + label + " " + sub + " <plugin>");
            return false;
        }
        return true;
    }

    private void abrirMenu(CommandSender sender, String[] args) {
        // Menus need an inventory view, so the console and command blocks get a pointer to the
        // text list instead.
        if (!(sender instanceof Player jogador)) {
            sender.sendMessage(PREFIX + ChatColor.RED
                    + "O menu só abre no jogo. Use /renvovan lista no console.");
            return;
        }
        if (args.length >= 2) {
            menu.abrirPlugin(jogador, args[1]);
        } else {
            // Opens the full list at the first page.
            menu.abrirLista(jogador, 0);
        }
    }

    /**
     * Os plugins que este servidor tem na licença, numa mensagem só.
     *
     * <p>Passar o mouse mostra os dados do plugin; para admin, clicar o abre no menu.
     */
    private void enviarLista(CommandSender sender, boolean admin) {
        // A licença é a fonte: um plugin que falhou ao carregar não some da lista. Acrescenta
        // os carregados que não estão entre os licenciados.
        List<String> nomes = new ArrayList<>(loader.nomesLicenciados());
        // Example: licensed ["Alpha", "beta"] and loaded "Beta" and "Gamma" give ["Alpha", "beta",
        // "Gamma"]. "Beta" is skipped as a case-insensitive duplicate, and the licensed spelling
        // is kept.
        for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
            if (nomes.stream().noneMatch(n -> n.equalsIgnoreCase(produto.getName()))) {
                nomes.add(produto.getName());
            }
        }
        // Case-insensitive sort, so "beta" sits between "Alpha" and "Gamma" rather than after all
        // capitalised names.
        nomes.sort(String.CASE_INSENSITIVE_ORDER);

        if (nomes.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + "Nenhum plugin licenciado para este servidor.");
            return;
        }

        // The header reads loaded/listed; with the example above and two loaded products it shows
        // "(2/3)".
        int carregados = loader.getProductManager().count();
        sender.sendMessage(Component.text("RenvoVan ", NamedTextColor.AQUA)
                .append(Component.text("(" + carregados + "/" + nomes.size() + "): ",
                        NamedTextColor.DARK_GRAY)));

        // All names are appended into one component so the list arrives as one chat message with a
        // hover per name.
        Component linha = Component.empty();
        for (int i = 0; i < nomes.size(); i++) {
            if (i > 0) linha = linha.append(Component.text(", ", NamedTextColor.DARK_GRAY));
            linha = linha.append(componenteDoPlugin(nomes.get(i), admin));
        }
        sender.sendMessage(linha);

        if (admin) {
            sender.sendMessage(Component.text("Clique em um nome para gerenciar, ou use ",
                    NamedTextColor.DARK_GRAY)
                    .append(Component.text("/renvovan menu", NamedTextColor.WHITE))
                    .clickEvent(ClickEvent.runCommand("/renvovan menu"))
                    .hoverEvent(HoverEvent.showText(
                            Component.text("Abrir o menu", NamedTextColor.YELLOW))));
        }
    }

    /**
     * Colour encodes state: red if not loaded, aqua if loaded with an update available, green if
     * loaded and current. A recorded failure only changes the red state's text.
     */
    private Component componenteDoPlugin(String nome, boolean admin) {
        LoadedProduct produto = loader.getProductManager().get(nome);
        String falha = loader.getProductManager().getFalha(nome);
        String licenciada = loader.versaoLicenciada(nome);

        NamedTextColor cor;
        String estado;
        if (produto == null) {
            cor = NamedTextColor.RED;
            estado = falha != null ? "Falhou ao carregar" : "Descarregado";
        } else if (loader.temAtualizacao(nome)) {
            cor = NamedTextColor.AQUA;
            estado = "Atualização disponível";
        } else {
            cor = NamedTextColor.GREEN;
            estado = "Carregado";
        }

        Component hover = Component.text(nome, cor)
                .append(Component.newline())
                .append(Component.text("Estado: ", NamedTextColor.GRAY))
                .append(Component.text(estado, cor));

        if (produto != null) {
            hover = hover.append(Component.newline())
                    .append(Component.text("Versão: ", NamedTextColor.GRAY))
                    .append(Component.text("v" + produto.getLicensedVersion(), NamedTextColor.WHITE));

            // The license line is added only when the licensed version differs from the loaded
            // one, which points to a pending update.
            if (licenciada != null && !licenciada.equals(produto.getLicensedVersion())) {
                hover = hover.append(Component.newline())
                        .append(Component.text("Na licença: ", NamedTextColor.GRAY))
                        .append(Component.text("v" + licenciada, NamedTextColor.AQUA));
            }

            List<String> autores = produto.getDescription().getAuthors();
            if (!autores.isEmpty()) {
                hover = hover.append(Component.newline())
                        .append(Component.text("Autor: ", NamedTextColor.GRAY))
                        .append(Component.text(String.join(", ", autores), NamedTextColor.WHITE));
            }

            String descricao = produto.getDescription().getDescription();
            // Blank descriptions are skipped so the tooltip does not end with an empty paragraph.
            if (descricao != null && !descricao.isBlank()) {
                hover = hover.append(Component.newline())
                        .append(Component.newline())
                        .append(Component.text(descricao, NamedTextColor.GRAY));
            }

            int comandos = produto.getCommands().size();
            if (comandos > 0) {
                hover = hover.append(Component.newline())
                        .append(Component.text("Comandos: ", NamedTextColor.GRAY))
                        .append(Component.text(String.valueOf(comandos), NamedTextColor.WHITE));
            }
        } else if (licenciada != null) {
            hover = hover.append(Component.newline())
                    .append(Component.text("Na licença: ", NamedTextColor.GRAY))
                    .append(Component.text("v" + licenciada, NamedTextColor.WHITE));
        }

        // A failure message is shown whether or not the plugin is currently loaded, as the last
        // line before the admin hint.
        if (falha != null) {
            hover = hover.append(Component.newline())
                    .append(Component.newline())
                    .append(Component.text("Último erro:", NamedTextColor.GOLD))
                    .append(Component.newline())
                    .append(Component.text(falha, NamedTextColor.GRAY));
        }

        // Without admin rights the name gets the tooltip but no click action.
        if (!admin) return Component.text(nome, cor).hoverEvent(HoverEvent.showText(hover));

        hover = hover.append(Component.newline())
                .append(Component.newline())
                .append(Component.text("Clique no nome para gerenciar", NamedTextColor.YELLOW));
        // The click runs "/renvovan menu <name>", which goes through the permission checks in
        // onCommand again.
        return Component.text(nome, cor)
                .hoverEvent(HoverEvent.showText(hover))
                .clickEvent(ClickEvent.runCommand("/renvovan menu " + nome));
    }

    private void enviarStatus(CommandSender sender) {
        LicenseResponse license = loader.getLicense();
        LicenseClient client = loader.getLicenseClient();

        sender.sendMessage(PREFIX + ChatColor.WHITE + "Status da licença");
        // Until a license response with an address exists, only the locally known server port is
        // shown.
        String endereco = license != null && license.getEndereco() != null
                ? license.getEndereco()
                : "porta " + client.getServerPort() + " (IP ainda não confirmado)";
        sender.sendMessage(ChatColor.GRAY + "  Servidor: " + ChatColor.WHITE + endereco);
        sender.sendMessage(ChatColor.GRAY + "  Loader: " + ChatColor.WHITE
                + "v" + loader.getDescription().getVersion());

        // A null response means no validation result is available yet, so the counts below are
        // skipped.
        if (license == null) {
            sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.YELLOW + "ainda não validada");
            return;
        }
        if (!license.isValid()) {
            sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.RED
                    + "inválida — " + license.getError());
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "  Situação: " + ChatColor.GREEN + "ativa");
        if (license.getServerName() != null) {
            sender.sendMessage(ChatColor.GRAY + "  Nome: " + ChatColor.WHITE + license.getServerName());
        }

        // Licensed counts come from the license response, loaded counts from the product manager.
        // For example, 5 licensed and 3 loaded give "fora: 2".
        int licenciados = license.getPlugins().size();
        int carregados = loader.getProductManager().count();
        int comFalha = loader.getProductManager().getFalhas().size();
        int comAtualizacao = 0;
        // Updates are counted over licensed names only, one per name for which temAtualizacao is
        // true.
        for (String nome : loader.nomesLicenciados()) {
            if (loader.temAtualizacao(nome)) comAtualizacao++;
        }

        sender.sendMessage(ChatColor.GRAY + "  Licenciados: " + ChatColor.WHITE + licenciados
                + ChatColor.GRAY + " · carregados: " + ChatColor.GREEN + carregados
                + ChatColor.GRAY + " · fora: " + ChatColor.RED + (licenciados - carregados));
        sender.sendMessage(ChatColor.GRAY + "  Atualizações: " + ChatColor.AQUA + comAtualizacao
                + ChatColor.GRAY + " · com erro: " + (comFalha > 0 ? ChatColor.GOLD : ChatColor.GRAY) + comFalha);

        if (comFalha > 0) {
            sender.sendMessage(ChatColor.GRAY + "  Veja os relatórios em "
                    + ChatColor.WHITE + "/renvovan menu");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // First-argument suggestions follow the same split as onCommand, so read-only senders
            // only see lista and status.
            return filtrar(sender.hasPermission(PERMISSAO_ADMIN) ? SUBCOMANDOS_TODOS : SUBCOMANDOS_VER, args[0]);
        }
        // Sugerir nomes de plugin só pra quem pode gerenciar; o resto não tem o que completar.
        if (!sender.hasPermission(PERMISSAO_ADMIN)) return Collections.emptyList();

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Only loaded products can be unloaded, so these suggestions come from the product
            // manager rather than the license.
            if (sub.equals("descarregar")) {
                List<String> nomes = new ArrayList<>();
                for (LoadedProduct produto : loader.getProductManager().getLoaded()) {
                    nomes.add(produto.getName());
                }
                return filtrar(nomes, args[1]);
            }
            if (sub.equals("carregar") || sub.equals("atualizar") || sub.equals("menu")) {
                // Load, update and menu take licensed names, so unloaded plugins can be suggested
                // too.
                return filtrar(loader.nomesLicenciados(), args[1]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that returns options in their original spelling and order. For
     * example, "CA" yields ["carregar"], and an empty prefix yields every option.
     */
    private List<String> filtrar(List<String> opcoes, String prefixo) {
        String lower = prefixo.toLowerCase(Locale.ROOT);
        List<String> achados = new ArrayList<>();
        for (String opcao : opcoes) {
            if (opcao.toLowerCase(Locale.ROOT).startsWith(lower)) achados.add(opcao);
        }
        return achados;
    }
}
