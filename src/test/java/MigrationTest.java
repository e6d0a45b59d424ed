/*
 * Tests drive the command-line tool end to end and check what it leaves behind: the rewritten
 * model sources and the migrations folder, and the schema that MySQL reports through
 * information_schema. The helpers model and context write Java source text into the test folder,
 * and run hands those files to EF. Each database test first drops its schema, then runs -enable
 * before any -add or -update. The helper migrate runs -add then -update and rejects SEVERE output,
 * and matches reruns -add expecting the "classes match" message.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs each command as users do: EF in a child JVM for each command, on a context and models that
 * the test writes into a temporary folder. The child's temp folder is /dev/shm, a file system of
 * its own where it is a tmpfs. The server comes from -Ddb.url (ending in "/"),
 * -Ddb.user and -Ddb.password; each test drops and uses a database of its own.
 */
public class MigrationTest {

    private static final String URL = System.getProperty("db.url", "jdbc:mysql://localhost:3306/");
    private static final String USER = System.getProperty("db.user", "migration");
    private static final String PASSWORD = System.getProperty("db.password", "migration");
    /**
     * Yields one sorted row per foreign-key column as "constraint table.column>referenced", for
     * example "tags_owner_id tags.owner_id>users"; the only parameter is the schema name.
     */
    private static final String FOREIGN_KEYS = "SELECT CONCAT(CONSTRAINT_NAME,' ',TABLE_NAME,'.',COLUMN_NAME,'>',REFERENCED_TABLE_NAME) FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA=? AND REFERENCED_TABLE_NAME IS NOT NULL ORDER BY 1";
    /**
     * Yields one sorted row per column as "table.column type nullable", for example "users.age
     * bigint(19) NO".
     */
    private static final String COLUMNS = "SELECT CONCAT(TABLE_NAME,'.',COLUMN_NAME,' ',COLUMN_TYPE,' ',IS_NULLABLE) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? ORDER BY 1";

    /**
     * Gives each test a fresh folder, which is also the child's working directory, so relative
     * paths such as migrations/ land inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void enableRewritesEachModelOnceFromTheModelsFolder() throws Exception {
        // Other.java does not extend DbContext, so -enable must refuse it, create no migrations
        // folder and leave User.java unchanged.
        write("Other.java", "public class Other {\n    private DbSet<User> users;\n}\n");
        context("User");
        model("User", "int id", "String name");
        assertTrue(run("-enable", "Other.java").contains("did you derive from DbContext?"));
        assertFalse(new File(folder.getRoot(), "migrations").exists());
        assertFalse(read("User.java").contains("IsDirty"));

        // After a real enable, each setter sets a dirty flag read by a private getter, and
        // migrations/bak keeps the unmodified text; a second enable reports success without
        // touching the file again.
        run("-enable", "BlogContext.java");
        String user = read("User.java");
        assertTrue(user.contains("    private String name;\n\n    private boolean nameIsDirty;\n    private boolean getNameIsDirty() {\n        return this.nameIsDirty;\n    }\n"));
        assertTrue(user.contains("public void setName(String name) {\n        this.nameIsDirty = true;\n"));
        assertTrue(user.contains("public void setId(int id) {\n        this.idIsDirty = true;\n"));
        assertFalse(read("migrations/bak/User.bak").contains("IsDirty"));
        assertTrue(run("-enable", "BlogContext.java").contains("You already enabled migration! :)"));
        assertEquals(user, read("User.java"));
    }

    @Test
    public void addCreatesTheDatabaseAndATableForEachModel() throws Exception {
        String context = blog("migration_add");
        run("-enable", context);
        run("-add", context, URL+"migration_add", USER, PASSWORD);
        assertEquals(Arrays.asList("migration_add"), query("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?", "migration_add"));
        // Keeps only names made of digits plus ".sql"; one -add should produce exactly one script.
        String[] files = new File(folder.getRoot(), "migrations").list((dir, name) -> name.matches("\\d+\\.sql"));
        assertEquals(1, files.length);
        String sql = read("migrations/"+files[0]);
        // posts_tags is the join table that the two List fields of Post and Tag require.
        for(String table : new String[]{"users", "posts", "tags", "posts_tags"})
            assertTrue(table, sql.contains("CREATE TABLE `"+table+"`("));
    }

    @Test
    public void updateRunsTheMigrationUntilTheClassesMatch() throws Exception {
        String context = blog("migration_update");
        run("-enable", context);
        migrate(context, "migration_update");
        assertEquals(Arrays.asList("posts", "posts_tags", "tags", "users"), query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=? ORDER BY 1", "migration_update"));
        assertTrue(matches(context, "migration_update"));
    }

    @Test
    public void newModelsWithSeveralRelationsAndADoubleMigrate() throws Exception {
        // Note refers to User twice, so two separately named foreign keys are expected, while
        // User's List<Note> adds no column to users. The posts_tags constraint names follow
        // MySQL's table_ibfk_N default naming.
        String context = context("User", "Post", "Tag", "Note");
        dropDatabase("migration_relations");
        model("User", "int id", "String name", "double score", "List<Note> notes");
        model("Post", "int id", "String title", "List<Tag> tags", "User author");
        model("Tag", "int id", "String label", "List<Post> posts");
        model("Note", "int id", "User author", "User editor");
        run("-enable", context);
        migrate(context, "migration_relations");
        assertEquals(Arrays.asList("notes_author_id notes.author_id>users", "notes_editor_id notes.editor_id>users",
                "posts_author_id posts.author_id>users", "posts_tags_ibfk_1 posts_tags.post_id>posts", "posts_tags_ibfk_2 posts_tags.tag_id>tags"),
                query(FOREIGN_KEYS, "migration_relations"));
        // A primitive double maps to a NOT NULL double column.
        assertTrue(query(COLUMNS, "migration_relations").contains("users.score double NO"));
        assertTrue(matches(context, "migration_relations"));
    }

    @Test
    public void changedModelsMigrateUntilTheClassesMatch() throws Exception {
        String context = context("User", "Tag");
        dropDatabase("migration_changes");
        model("User", "int id", "String name", "int age");
        model("Tag", "int id", "String label");
        run("-enable", context);
        migrate(context, "migration_changes");

        // Widening age from int to long and adding rank yields bigint NOT NULL columns, and the
        // new User reference on Tag becomes a nullable owner_id with a foreign key.
        model("User", "int id", "String name", "long age", "long rank");
        model("Tag", "int id", "String label", "User owner");
        migrate(context, "migration_changes");
        assertEquals(Arrays.asList("tags_owner_id tags.owner_id>users"), query(FOREIGN_KEYS, "migration_changes"));
        assertEquals(Arrays.asList("tags.id int(10) NO", "tags.label text YES", "tags.owner_id int(10) YES",
                "users.age bigint(19) NO", "users.id int(10) NO", "users.name text YES", "users.rank bigint(19) NO"),
                query(COLUMNS, "migration_changes"));
        assertTrue(matches(context, "migration_changes"));

        // Removing fields must drop their columns, and dropping Tag.owner also removes its foreign
        // key.
        model("User", "int id", "String name", "long rank");
        model("Tag", "int id", "String label");
        migrate(context, "migration_changes");
        assertEquals(Arrays.asList("tags.id int(10) NO", "tags.label text YES", "users.id int(10) NO", "users.name text YES", "users.rank bigint(19) NO"),
                query(COLUMNS, "migration_changes"));
        assertTrue(matches(context, "migration_changes"));
    }

    /** The README's example: User, Post with an author and tags, Tag with posts. */
    private String blog(String database) throws Exception {
        // Drops the schema first so a previous run cannot leak tables; -add creates it again.
        dropDatabase(database);
        model("User", "int id", "String name");
        model("Post", "int id", "User author", "List<Tag> tags");
        model("Tag", "int id", "List<Post> posts");
        return context("User", "Post", "Tag");
    }

    private void migrate(String context, String database) throws Exception {
        // -add writes the script and -update applies it; the output is the assertion message so
        // that a failure shows the child's log.
        run("-add", context, URL+database, USER, PASSWORD);
        String out = run("-update", context, URL+database, USER, PASSWORD);
        assertFalse(out, out.contains("SEVERE"));
    }

    private boolean matches(String context, String database) throws Exception {
        return run("-add", context, URL+database, USER, PASSWORD).contains("your classes match your tables");
    }

    private String run(String... args) throws Exception {
        // Reuses the test JVM's java binary and classpath, so the child finds EF and the JDBC
        // driver.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=/dev/shm", "EF"));
        command.addAll(Arrays.asList(args));
        File out = new File(folder.getRoot(), "out.txt");
        // Merging stderr captures exceptions and SEVERE log lines. Redirecting to a file truncates
        // it, so each call returns only that command's output; waitFor blocks until exit, and the
        // exit code is ignored.
        new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(out).start().waitFor();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    private String context(String... models) throws IOException {
        String text = "public class BlogContext extends DbContext {\n";
        // Field names are the lower-cased model plus "s", for example User becomes users, matching
        // the table names the tests expect.
        for(String model : models)
            text += "    private DbSet<"+model+"> "+model.toLowerCase()+"s;\n";
        return write("BlogContext.java", text+"}\n");
    }

    /** Each field, "type name", gets a getter and a setter, the opening brace on the signature line. */
    private void model(String name, String... fields) throws IOException {
        String text = "public class "+name+" {\n";
        for(String field : fields)
            text += "    private "+field+";\n";
        for(String field : fields){
            // The type must contain no space: "List<Note> notes" splits into type "List<Note>" and
            // name "notes", which gives the accessor suffix "Notes".
            String[] split = field.split(" ");
            String upper = split[1].substring(0, 1).toUpperCase()+split[1].substring(1);
            // Produces exactly the setter layout that the -enable test searches for, such as
            // "public void setName(String name) {".
            text += "\n    public "+split[0]+" get"+upper+"() {\n        return "+split[1]+";\n    }\n"
                    + "\n    public void set"+upper+"("+field+") {\n        this."+split[1]+" = "+split[1]+";\n    }\n";
        }
        write(name+".java", text+"}\n");
    }

    private String write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Returns the full path so that run can pass it to the child as the context argument.
        return file.getPath();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private void dropDatabase(String database) throws Exception {
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // Backticks quote the name, and IF EXISTS lets the first run pass when no schema
            // exists yet.
            con.createStatement().executeUpdate("DROP DATABASE IF EXISTS `"+database+"`");
        }
    }

    private List<String> query(String sql, String database) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // Each query here takes the schema name as its single parameter and returns its first
            // column as strings.
            PreparedStatement statement = con.prepareStatement(sql);
            statement.setString(1, database);
            ResultSet result = statement.executeQuery();
            while (result.next())
                rows.add(result.getString(1));
        }
        return rows;
    }
}
