/*
 * Drives the plug-in end to end through the server: each test starts a fresh server that prints
 * every line into one byte buffer, types commands as the player or the console, then checks that
 * buffer and the JSON files under homemanager-data. Because handle waits until each world's queued
 * work is done, output is settled when type returns. The timed teleport lines still arrive later,
 * so those tests poll with waitFor.
 */
package com.example.templateplugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads the plug-in through the stand-in server's own loading, as its start does, with the jar
 * path in a temporary folder, and types lines as the player ("/...") and the console.
 */
class TemplatePluginTest {
    /**
     * A new folder for each test, so config and homes files never carry over between tests; a
     * restart inside one test reuses it.
     */
    @TempDir
    Path dir;

    private ByteArrayOutputStream bytes;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        bytes = new ByteArrayOutputStream();
        server = new StandInServer(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // Only the jar's path matters, since the data files end up under homemanager-data in the
        // same folder; the classes and manifest.json come from the test's own class loader.
        server.load(TemplatePlugin.class.getClassLoader(), dir.resolve("homemanager.jar"));
    }

    private void type(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    private String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private void assertSaid(String line) {
        // Appending the line separator means the text must end a line there, so "Current home
        // limit: 5" would not pass for a printed limit of 50.
        assertTrue(output().contains(line + System.lineSeparator()), () -> "no line '" + line + "' in:\n" + output());
    }

    private void waitFor(String line) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about ten seconds, then fails through
        // assertSaid with the whole output.
        for (int i = 0; i < 200 && !output().contains(line); i++) {
            Thread.sleep(50);
        }
        assertSaid(line);
    }

    private JsonObject json(String name) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("homemanager-data").resolve(name))).getAsJsonObject();
    }

    /** The homes of the one player in homes.json. */
    private JsonObject savedHomes() throws Exception {
        // Only the one player saves homes, so the file's first entry is that player's map from
        // home name to home.
        return json("homes.json").entrySet().iterator().next().getValue().getAsJsonObject();
    }

    @Test
    void startsWithDefaultConfigAndShutsDown() throws Exception {
        assertSaid("[INFO] [HomeManager] HomeManager is setting up...");
        assertSaid("[INFO] [HomeManager] HomeManager has started successfully!");
        assertSaid("[INFO] [HomeManager] Version: 1.0.0");
        assertEquals(5, json("config.json").get("homeLimit").getAsInt());
        server.stop();
        assertSaid("[INFO] [HomeManager] HomeManager is shutting down...");
    }

    @Test
    void setHomeSavesWorldAndPositionUnderLowercasedName() throws Exception {
        // The move runs on the world thread and handle waits for it, so the new position is in
        // place before /sethome reads it.
        type("move 10 64 -3", "/sethome Base");
        assertSaid("[to player] Home 'Base' has been saved.");
        JsonObject home = savedHomes().getAsJsonObject("base");
        assertEquals("default", home.get("worldName").getAsString());
        assertEquals(10.0, home.get("x").getAsDouble());
        assertEquals(64.0, home.get("y").getAsDouble());
        assertEquals(-3.0, home.get("z").getAsDouble());
    }

    @Test
    void homeCountsDownThenTeleportsOnceDespiteOneBlockDriftAndRepeat() throws Exception {
        // Drifting to x=1 is exactly one block from where /home was typed and must not cancel;
        // "/home BASE" names the same home again.
        type("move 10 64 -3", "/sethome base", "move 0 64 0", "/home base", "/home BASE", "move 1 64 0");
        assertSaid("[to player] Teleporting in 5 seconds... Don't move.");
        waitFor("[to player] Teleportation complete.");
        Thread.sleep(300);
        String out = output();
        // The countdown must run 4, 3, 2, 1 before the completion line; the five seconds are only
        // named in the opening message.
        int four = out.indexOf("Teleporting in 4s...");
        int one = out.indexOf("Teleporting in 1s...");
        assertTrue(four > 0 && out.indexOf("Teleporting in 3s...") > four && out.indexOf("Teleporting in 2s...") > four
            && one > out.indexOf("Teleporting in 2s...") && out.indexOf("Teleportation complete.") > one, out);
        assertFalse(out.contains("Teleporting in 5s..."), out);
        assertSaid("[server] player teleported to 10.0, 64.0, -3.0");
        // The second /home replaced the first, so only one teleport happens.
        assertEquals(out.indexOf("Teleportation complete."), out.lastIndexOf("Teleportation complete."), out);
    }

    @Test
    void listHomeShowsCountLimitAndNames() {
        type("/listhome");
        assertSaid("[to player] You have no homes set. (Limit: 5)");
        type("/sethome a", "/sethome b", "/listhome");
        assertTrue(output().contains("[to player] Your homes (2/5): a, b")
            || output().contains("[to player] Your homes (2/5): b, a"), output());
    }

    @Test
    void delHomeRemovesTheHomeFromTheFile() throws Exception {
        type("/sethome base", "/sethome other", "/delhome BASE");
        assertSaid("[to player] Home 'BASE' has been deleted.");
        assertFalse(savedHomes().has("base"));
        assertTrue(savedHomes().has("other"));
    }

    @Test
    void setHomeLimitSavesAtOnceAndRefusesBelowOne() throws Exception {
        type("sethomelimit 3");
        assertSaid("[to console] Home limit set to 3 for all players.");
        assertEquals(3, json("config.json").get("homeLimit").getAsInt());
        type("sethomelimit 0");
        assertSaid("[to console] Home limit must be at least 1.");
        assertEquals(3, json("config.json").get("homeLimit").getAsInt());
    }

    @Test
    void homeLimitShowsTheLimit() {
        type("homelimit");
        assertSaid("[to console] Current home limit: 5");
    }

    @Test
    void homesAndLimitAreReadBackAfterRestart() throws Exception {
        type("/sethome base", "sethomelimit 2");
        server.stop();
        // start() replaces the buffer and the server but keeps the folder, so only the saved files
        // carry the home and the limit across.
        start();
        type("/listhome", "homelimit");
        assertSaid("[to player] Your homes (1/2): base");
        assertSaid("[to console] Current home limit: 2");
    }

    @Test
    void unreadableHomesFileIsKeptWhenTheNextSaveRewritesIt() throws Exception {
        server.stop();
        // Whatever the plug-in makes of these entries, the next save must first copy this exact
        // text into homes.json.bak.
        String file = "{\"11111111-1111-1111-1111-111111111111\": {}, \"not-a-uuid\": {}, "
            + "\"22222222-2222-2222-2222-222222222222\": {\"c\": {\"worldName\": \"default\"}}}";
        Files.writeString(dir.resolve("homemanager-data").resolve("homes.json"), file);
        start();
        type("/sethome base");
        assertEquals(file, Files.readString(dir.resolve("homemanager-data").resolve("homes.json.bak")));
    }

    @Test
    void limitBlocksNewNamesButNotOverwrites() throws Exception {
        // With a limit of 1, a second new name is refused, while saving "Base" over "base" still
        // replaces its position, leaving one home at x=7.
        type("sethomelimit 1", "/sethome base", "/sethome other");
        assertSaid("[to player] You have reached the maximum number of homes (1).");
        type("move 7 64 7", "/sethome Base");
        assertSaid("[to player] Home 'Base' has been saved.");
        assertEquals(1, savedHomes().size());
        assertEquals(7.0, savedHomes().getAsJsonObject("base").get("x").getAsDouble());
    }

    @Test
    void playerCommandsRefuseTheConsole() {
        type("sethome x", "home x", "listhome", "delhome x");
        // Splitting on the message yields one more piece than there are matches; each match is
        // followed by a line separator, so no empty trailing piece is dropped.
        assertEquals(4, output().split("\\[to console\\] This command is for players only\\.").length - 1, output());
    }

    @Test
    void limitCommandsAreRefusedToPlayerWithoutPermission() throws Exception {
        type("/sethomelimit 3", "/homelimit");
        // The player runs commands as a non-operator, so both limit commands are refused and the
        // limit stays 5.
        assertEquals(2, output().split("\\[to player\\] You do not have permission").length - 1, output());
        assertEquals(5, json("config.json").get("homeLimit").getAsInt());
    }

    @Test
    void movingMoreThanABlockCancelsTheTeleport() throws Exception {
        // Moving 1.1 along z is more than one block, so the countdown ends in a cancel and no
        // teleport line appears.
        type("move 10 64 -3", "/sethome base", "move 0 64 0", "/home base", "move 0 64 1.1");
        waitFor("[to player] Teleportation cancelled: you moved.");
        assertFalse(output().contains("teleported to"), output());
    }

    @Test
    void homeInAnotherWorldIsRefused() {
        // "world nether" puts the player in a new world's store, while the home was saved in
        // "default".
        type("/sethome base", "world nether", "/home base");
        assertSaid("[to player] Home 'base' is in another world.");
    }

    @Test
    void unknownNamesAreNotFound() {
        type("/home nope", "/delhome nope");
        assertEquals(2, output().split("\\[to player\\] Home 'nope' not found\\.").length - 1, output());
    }
}
