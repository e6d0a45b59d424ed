/*
 * Turns the model classes listed in a DbContext source file into MySQL CREATE TABLE text, compares
 * that text with the live schema read through JDBC metadata, and writes the differences as a
 * timestamped .sql file in a migrations folder beside the context file. There are three entry
 * points, run in order: prepareClasses rewrites each model once to add IsDirty flags, addOption
 * generates a migration file, and updateDatabase executes the newest file. All state is static and
 * shared between calls: readClasses fills classNames, getFieldType fills relationShips while
 * createSqlEntity runs, and manipulateRelationship then consumes it. Table descriptions pass
 * between methods as text chunks separated by "#END OF TABLE" lines.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrepareClasses {

    /**
     * Model class names taken from the DbSet<...> declarations by readClasses. getFieldType checks
     * field types against this list to tell references to other models from plain columns, and
     * prepareClasses and createSqlEntity loop over it in file order.
     */
    private static List<String> classNames = new ArrayList<>();
    /**
     * Set once readClasses sees a line that contains " extends dbcontext " after lowercasing;
     * readClasses returns it as its result.
     */
    private static boolean isValidContext = false;
    /**
     * Shared JDBC connection. addOption opens it twice: first at server level for
     * createDbIfNotExists, which closes it, and then for the named database.
     */
    private static Connection con = null;
    /**
     * Statement reused by createDbIfNotExists and updateDatabase; updateDatabase closes each one
     * after its update and once more in its finally block.
     */
    private static PreparedStatement statement = null;
    /**
     * Maps a model class name to comma-joined entries "KIND-RelatedClass-field", e.g. "Post" to
     * "ONE-User-author,MANY-Tag-tags". getFieldType fills it while createSqlEntity runs, and
     * manipulateRelationship reads it afterwards, so createSqlEntity must run first.
     */
    private static Map<String, String> relationShips = new HashMap<>();
    /**
     * Join table descriptors such as "posts_tags_int_int" (both plural table names, then both key
     * types). manipulateRelationship adds them without duplicates and expands each into a CREATE
     * TABLE at its end.
     */
    private static List<String> relationalTables = new ArrayList<>();
    /**
     * Id type of the related class, e.g. "int" or "String". checkIfFieldIsManyToMany writes it
     * only when it returns true, and manipulateRelationship reads it right after that call to name
     * the join table.
     */
    private static String _keyType = "";
    /**
     * Enables migration by rewriting each model once. The migrations folder it leaves behind makes
     * any later call return early.
     */
    public static void prepareClasses(String dbContextPath){
        // Rebuilds the context's directory from its "/"-separated segments, leaving out the .java
        // segment, so "src/app/AppContext.java" gives "src/app/migrations/". A path with no "/"
        // gives just "migrations/", which is relative to the working directory.
        String[] splitMainPath = dbContextPath.split("\\/");
        String mainPath = "";
        if(splitMainPath.length>1){
            for(String s : splitMainPath){
                if(!s.contains(".java"))
                    mainPath+=s+"/";
            }
        }
        mainPath +="migrations/";
        File checkPrePrepared = new File(mainPath);
        // editClass creates this folder as migrations/bak. Its presence means the models already
        // carry the IsDirty members and must not be rewritten a second time.
        if(checkPrePrepared.isDirectory() && checkPrePrepared.exists()){
            System.out.println("You already enabled migration! :)");
            return;
        }
        if(!readClasses(dbContextPath))
            System.err.println("Given java file seems to be invalid, did you derive from DbContext?");
        else{
            for(String className : classNames){
                String [] splitPath = dbContextPath.split("\\/");
                // Strips the file name from the context path, leaving the directory that holds the
                // model files: "src/app/AppContext.java" becomes "src/app/". The file name acts as
                // a regex in replaceAll.
                String path = dbContextPath.replaceAll(splitPath[splitPath.length-1], "");
                System.out.println("Preparing "+className+" started ..");
                // Each model is rewritten in place; its original is moved to
                // migrations/bak/<Name>.bak.
                editClass(path,className);
                System.out.println("Preparing "+className+" finished ..");
            }
            System.out.println("All your models are ready now! :)\n"
                    + "Use: java -jar Migration.jar -add \""+dbContextPath+"\" \"jdbc:mysql://localhost/YourDatabaseName\" \"username\" \"password\"\nto create a copy of your models as SQL-ENTITIES");
        }
        
    }
    /**
     * Generates the next migration file. It needs the migrations folder left by prepareClasses and
     * a reachable MySQL server, and prints the file contents and the update command when something
     * differs.
     */
    public static void addOption(String dbContextPath,String dbUrl,String username,String password){
        if(!readClasses(dbContextPath))
            System.err.println("Given java file seems to be invalid, did you derive from DbContext?");
        else{
            try {
                Class.forName("com.mysql.jdbc.Driver");
                String[] splitDbName = dbUrl.split("\\/");
                String dbName = splitDbName[splitDbName.length-1];
                String url = String.join("/", splitDbName).replaceAll(dbName, "");
                // Null credentials become empty strings for both connections.
                con = DriverManager.getConnection(url,username==null?"":username,password==null?"":password);
                createDbIfNotExists(dbName);
                // createDbIfNotExists closes con in its finally block, so a fresh connection to
                // the full URL is opened before the metadata is read.
                con = DriverManager.getConnection(dbUrl,username==null?"":username,password==null?"":password);
                // readTables returns null only after an SQLException. An empty database yields
                // "NOTABLEFOUND", which passes this check and later makes every model a new table.
                String resultOfTables = readTables();
                if(resultOfTables==null){
                    System.out.println("Something wen wrong, check the error message from the exeption that has been thrown ..");
                    return;
                }
                // createSqlEntity returns null when the migrations folder is missing.
                String resultOfClasses = createSqlEntity(dbContextPath,dbUrl, username, password);
                if(resultOfClasses==null){
                    System.out.println("Something wen wrong, check the error message from the exeption that has been thrown ..");
                    return;
                }
                // Placeholders can only be resolved after createSqlEntity, because that call is
                // what fills relationShips.
                resultOfClasses = manipulateRelationship(resultOfClasses,dbContextPath);
                // manipulateRelationship appends join tables without a closing marker, so this
                // closes the last chunk.
                resultOfClasses+="\n#END OF TABLE";
                String [] splitDbContextName = dbContextPath.split("\\/");
                // The trailing slash matters, because compareEntities appends the file name
                // directly to this path.
                String _migrationsFolder = dbContextPath.replaceAll(splitDbContextName[splitDbContextName.length-1], "migrations/");
                String _result = compareEntities(resultOfClasses,resultOfTables,_migrationsFolder);
                // compareEntities returns "" when nothing differs or when writing fails. It uses
                // the same five-character threshold to decide whether to write a file.
                if(_result.length()>5)
                    System.out.println(_result+"\nSQL file has been created, "
                        + "\nExecute the following command to update the database :)"
                        + "\njava -jar Migration.jar -update \""+dbContextPath+"\" \""+dbUrl+"\" "+username+" "+password);
                else
                    System.out.println("If you don't see any error that means your classes match your tables :)");
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SQLException ex) {
                Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Closing the connection also closes the metadata result sets of readTables.
                try {
                    if (con != null)
                        con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    /**
     * Applies only the newest migration file in the migrations folder beside the context file, one
     * statement at a time, on a new connection.
     */
    public static void updateDatabase(String dbContextPath,String dbUrl,String username,String password){
        BufferedReader br = null;
        try {
            // Read sql file and execute it!
            String [] splitSqlPathFile = dbContextPath.split("\\/");
            String _migrationFolderPath = dbContextPath.replaceAll(splitSqlPathFile[splitSqlPathFile.length-1], "migrations/");
            File _migrationFolder = new File(_migrationFolderPath);
            if(_migrationFolder==null || !_migrationFolder.isDirectory()){
                System.out.println("Invalid dbContextPath!\n"+_migrationFolder.isDirectory());
                return;
            }
            List<Long> filesInMigrationDirectory = new ArrayList<>();
            // Only names containing a dot count, so the bak folder is skipped. Each counted name,
            // minus ".sql", must parse as a long, as the millisecond names from compareEntities do
            // (e.g. "1234.sql" becomes 1234).
            for(String name : _migrationFolder.list()){
                String [] splitFileName = name.split("\\/");
                if(splitFileName[splitFileName.length-1].contains("."))
                    filesInMigrationDirectory.add(Long.valueOf(splitFileName[splitFileName.length-1].replaceAll("\\.sql", "")));
            }
            if(filesInMigrationDirectory.size()==0){
                System.out.println("No SQL file found!");
                return;
            }
            // The largest number is the most recently written file; older files are not run.
            String _sqlFileName = Collections.max(filesInMigrationDirectory).toString();
            _migrationFolder = new File(_migrationFolderPath+_sqlFileName);
            // The path is the folder, the chosen number and ".sql", rebuilt from the number that
            // was parsed.
            br = new BufferedReader(new FileReader(_migrationFolder + ".sql"));
            List<String> fileContentList = new ArrayList<>();
            br.lines().forEach(x->{
                fileContentList.add(x);
            });
            String fileContent = String.join("\n", fileContentList);
            fileContentList.clear();
            // Splits on every ";" and runs the pieces in file order as separate statements. The
            // "#END OF TABLE" lines left inside a piece start with "#", which MySQL reads as a
            // comment.
            String [] fileContentArr = fileContent.split(";");
            Class.forName("com.mysql.jdbc.Driver");
            con = DriverManager.getConnection(dbUrl,username,password);
            for(String f : fileContentArr){
                System.out.println("Executing -> "+f);
                statement = con.prepareStatement(f);
                statement.executeUpdate();
                statement.close();
            }
            System.out.println("If you don't see any errors that means you database has been updated successfully! :)");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (statement != null)
                    statement.close();
                if (con != null)
                    con.close();
            } catch (IOException | SQLException ex) {
                Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Resolves each "`field`RELATIONSHIP" placeholder line that createSqlEntity wrote. A single
     * reference becomes a typed _id column with a foreign key; list fields are removed, and a join
     * table is added when both classes hold lists of each other.
     */
    private static String manipulateRelationship(String resultFromClasses,String dbContextFilePath){
        String[] classes = resultFromClasses.split("#END OF TABLE");
        String endResult = "";
        for(int i=0;i<classes.length;i++){
            // Skips the empty fragment after the last marker and any other near-empty piece.
            if(classes[i].trim().length()<5)
                continue;
            // The table name is the text between the first two backticks, e.g. "Posts". Dropping
            // its last character gives "Post", the class name that relationShips is keyed by.
            String tableName = classes[i].split("`")[1];
            String relationalVal = relationShips.get(tableName.substring(0, tableName.length()-1));
            if(relationalVal!=null){
                String[] _relationalClassNames = relationalVal.split(",");
                for(String _r : _relationalClassNames){
                    // _r = KIND-ClassName-fieldName, KIND is ONE or MANY
                    String relation [] = _r.split("-");
                    // relation = {KIND, ClassName, fieldName}
                    String[] splitClassPath = dbContextFilePath.split("\\/");
                    // The related class file sits beside the context file:
                    // "src/app/AppContext.java" with "User" gives "src/app/User.java".
                    String classPath = dbContextFilePath.replaceAll(splitClassPath[splitClassPath.length-1], relation[1])+".java";
                    try 
                    { 
                        BufferedReader br = new BufferedReader(new FileReader(new File(classPath))); 
                        List<String> _fileContent = new ArrayList<>();
                        br.lines().forEach(x->{
                            _fileContent.add(x);
                        });
                        br.close();
                        if(relation[0].equals("ONE")){
                            // The related class's own id type sets the new column's type: "private
                            // int id;" in User makes author_id INT(10), and any other id type
                            // makes it TEXT(65535).
                            String oneToManyKeyType = getOneToManyKeyType(_fileContent);
                            if(oneToManyKeyType!=null){
                                String toBeReplaced = "`"+relation[2]+"`RELATIONSHIP";
                                // "\t`author`RELATIONSHIP," becomes "\t`author_id` INT(10) NULL,".
                                // The closing line is then stripped and re-added after a FOREIGN
                                // KEY to `users`. The continue skips the placeholder removal
                                // below, since this line has already been rewritten.
                                classes[i] = classes[i].replaceAll(toBeReplaced,"`"+relation[2]+"_id` "+oneToManyKeyType+
                                        (oneToManyKeyType.equals("INT")?"(10)":"(65535)")+" NULL");
                                classes[i] = classes[i].replaceAll("\\) ENGINE=INNODB;", "").trim();
                                classes[i]+="\n\tFOREIGN KEY (`"+relation[2]+"_id`) REFERENCES `"+relation[1].toLowerCase()+"s`(`id`) ON DELETE CASCADE ON UPDATE CASCADE\n) ENGINE=INNODB;\n";
                                continue;
                            }
                        }
                        // Remove Relationship between two classes from DB, they will get created later :)
                        String _tempClassToLookFor = tableName.substring(0, tableName.length()-1);
                        // True when the related class declares a public List<ThisClass> getter and
                        // setter, e.g. Tag holding List<Post> while Post holds List<Tag>.
                        if(checkIfFieldIsManyToMany(_fileContent,_tempClassToLookFor)){
                            // Ordering the class names with compareTo makes both sides build the
                            // same name: "Post" and "Tag" give "posts_tags" whichever table is
                            // processed.
                            String _relationalTableName = relation[1].compareTo(_tempClassToLookFor)<0?
                                    relation[1].toLowerCase().trim()+"s_"+_tempClassToLookFor.toLowerCase().trim()+"s":
                                    _tempClassToLookFor.toLowerCase().trim()+"s_"+relation[1].toLowerCase().trim()+"s";
                            String [] splitCurrentClassKeyType = classes[i].split("\n");
                            String _key = "";
                            // The current table's id line supplies its key type: "\t`id` INT(10)
                            // NOT NULL AUTO_INCREMENT," has second token "INT(10)", which is cut
                            // at its first non-letter and lowercased to "int".
                            for(int j=0;j<splitCurrentClassKeyType.length;j++){
                                if(splitCurrentClassKeyType[j].trim().contains("`id`")){
                                    _key =splitCurrentClassKeyType[j].trim().split("\\s+")[1];
                                    _key = _key.replaceAll("[^a-zA-Z].*","").toLowerCase();
                                    break;
                                }
                            }
                            // Key types follow the same order as the class names, so the Post side
                            // and the Tag side both produce "posts_tags_int_int", and the contains
                            // check keeps a single copy.
                            _relationalTableName+= relation[1].compareTo(_tempClassToLookFor)<0?"_"+_keyType+"_"+_key:"_"+_key+"_"+_keyType;
                            if(!relationalTables.contains(_relationalTableName))
                                relationalTables.add(_relationalTableName);
                        }
                        String [] splitCurrentTable = classes[i].split("\n");
                        classes[i] = "";
                        for(int j=0;j<splitCurrentTable.length;j++){
                            // Drops this field's placeholder column line: the join table built
                            // below carries a many-to-many, and a one-to-many list, with no list
                            // back, has no column on this side.
                            if(!splitCurrentTable[j].contains("`"+relation[2]+"`RELATIONSHIP"))
                                classes[i] += splitCurrentTable[j]+"\n";
                        }
                    }  
                    catch (IOException ex) { 
                        Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
                    } 
                }
            }
        }
        // Rejoining restores the markers between tables. Join tables are appended after all model
        // tables, so compareEntities meets them last.
        endResult = String.join("#END OF TABLE\n", classes);
        for(int j=0;j<relationalTables.size();j++){
            // KEY NAME = table1_table2_keyType_keyType
            String[] splitTableName = relationalTables.get(j).split("_");
            String _firstKey = splitTableName[2].equals("int")?"INT(10)":"TEXT(65535)";
            String _secondKey = splitTableName[3].equals("int")?"INT(10)":"TEXT(65535)";
            // "posts_tags_int_int" yields table `posts_tags` with `post_id` and `tag_id` INT(10)
            // NOT NULL, each a foreign key to its table's `id`. Every join table is preceded by a
            // marker, and addOption adds the final one.
            endResult += "#END OF TABLE\nCREATE TABLE `"+splitTableName[0]+"_"+splitTableName[1]+"`(\n"+
                    "\t`"+splitTableName[0].substring(0, splitTableName[0].length()-1)+"_id` "+_firstKey+" NOT NULL,\n"+
                    "\t`"+splitTableName[1].substring(0, splitTableName[1].length()-1)+"_id` "+_secondKey+" NOT NULL,\n"+
                    "\tFOREIGN KEY (`"+splitTableName[0].substring(0, splitTableName[0].length()-1)+"_id`) REFERENCES `"+splitTableName[0]+"`(`id`) ON DELETE CASCADE ON UPDATE CASCADE,\n"+
                    "\tFOREIGN KEY (`"+splitTableName[1].substring(0, splitTableName[1].length()-1)+"_id`) REFERENCES `"+splitTableName[1]+"`(`id`) ON DELETE CASCADE ON UPDATE CASCADE\n"+
                    ") ENGINE=INNODB;";
        }
        return endResult;
    }
    /**
     * Returns "INT" when the first private line containing " id" declares an int, "TEXT" for any
     * other type (e.g. "private String id;"), and null when no such line exists.
     */
    private static String getOneToManyKeyType(List<String> filecontent){
        for(String line : filecontent){
            String trimLine = line.trim();
            if(trimLine.startsWith("private") && trimLine.endsWith(";") && trimLine.contains(" id")){
                // The type is taken as the second space-separated token, so the declaration needs
                // a single space after "private".
                String splitLine = trimLine.split(" ")[1];
                splitLine = splitLine.equals("int")?"INT":"TEXT";
                return splitLine;
            }
        }
        return null;
    }
    /**
     * 
     * @param filecontent of class
     * @param returnType of field, class name which we have One to Many with it
     * @return true if it is many to many field otherwise false
     */
    private static boolean checkIfFieldIsManyToMany(List<String> filecontent,String returnType){
        boolean _getter = false;
        boolean _setter = false;
        String _key = "";
        // Also records the related class's id type: the second token of a private line containing
        // "id;", e.g. "int" from "private int id;".
        for(String line : filecontent){
            if(line.trim().contains("private ") && (line.contains("id;")||line.contains("id ;")))
                _key =line.trim().split(" ")[1];
            String lowerCase = line.toLowerCase();
            // Check for List<Objects> getter
            if(lowerCase.contains("public list<"+returnType.toLowerCase()+"> get"))
                _getter = true;
            if(lowerCase.contains("public void set") && lowerCase.contains("(list<"+returnType.toLowerCase()+">"))
                _setter = true;
        }
        // A false result leaves _keyType as it was, so it only means something right after a true
        // result.
        if(_getter && _setter)
            _keyType = _key;
        return _getter && _setter;
    }
    /**
     * 
     * @param classes entity class format SQL
     * @param tables table format SQL
     * @param migrationsPath 
     * @description
     * compare classes and existing tables,
     * produce a file which includes changes in DB so the DB will be synchronized with the entity classes
     */
    private static String compareEntities(String classes,String tables,String migrationsPath){
        File _sqlFile = null;
        BufferedWriter writer = null;
        // Naming the file by current milliseconds lets updateDatabase pick the latest file by
        // numeric maximum.
        String _fileName = System.currentTimeMillis()+"";
        // Matches each backtick-quoted span. Lowercasing them turns "`Users`" into "`users`" and
        // "`firstName`" into "`firstname`", so class text matches the lowercase `users` written in
        // REFERENCES, and tables created from this text come back lowercase on the next run.
        String regex = "([`])(?:(?=(\\\\?))\\2.)*?\\1";
        Pattern pattern= Pattern.compile(regex);   
        Matcher matcher = pattern.matcher(classes);
        while (matcher.find()) {
            String _match = matcher.group(0);
            // The matched text is used as a regex and replaces every occurrence at once.
            classes = classes.replaceAll(_match, _match.toLowerCase());
        }
        try {
            String _result = "";
            // Both inputs are cut into per-table chunks at the marker. The first pass walks class
            // chunks against tables; the second walks table chunks against classes.
            String [] _classesArr = classes.split("#END OF TABLE");
            String [] _tablesArr = tables.split("#END OF TABLE");
            String [] _matchingLines = null;
            String tableName = null;
            String _foreignKeys="";
            regex = "`(.*?)`";
            pattern= Pattern.compile(regex);
            for(String c:_classesArr){               
                String [] _linesOfCurrentClass = c.split("\n");
                // Taken once per chunk from its first backtick span and reset at the end of the
                // chunk.
                if(tableName==null){
                    matcher = pattern.matcher(c);
                    if (matcher.find())
                       tableName = matcher.group(0).replaceAll("`", "");
                }
                for(String line : _linesOfCurrentClass){
                    String [] classLine = line.trim().split("\\s+");
                    // length>=2 to avoid classes that has one to many relationship(length==1) with other classes because
                    // it aint contains any FIELDS related to this class.
                    if(classLine.length<2 || line.contains("ENGINE=INNODB;"))
                        continue;
                    // If it hasn't been set yet :)
                    if(_matchingLines==null){
                        for(String table : _tablesArr){
                            // Ex: table = CREATE TABLE `table` ...
                            if(table.replaceAll("[^a-zA-Z0-9]", "").contains(line.replaceAll("[^a-zA-Z0-9]", ""))){
                                _matchingLines = table.split("\n");
                                break;
                            }
                        }
                    }
                    // No existing table matches, the whole table is new
                    if(_matchingLines==null){
                        // If it has at least one relationship with another table
                        if(c.contains("FOREIGN KEY")){
                            String [] _splitCurrentTable = c.split("\n");
                            for(String __line : _splitCurrentTable){
                                // Foreign keys of a new model table go to _foreignKeys, which is
                                // emitted after every CREATE, so a table may reference one created
                                // later in the file. Join tables, whose names contain "_", keep
                                // their keys inline because they come last.
                                if(__line.contains("FOREIGN KEY") && !tableName.contains("_"))
                                    _foreignKeys += addForeignKey(tableName, __line);
                                else
                                    _result +=__line+"\n";
                            }
                            // Before we jump to the next table i.e new Table, we have to append already collected data.
                            _result += "\n"+"#END OF TABLE\n";
                        }
                        else
                            _result += c+"\n"+"#END OF TABLE\n";
                        // The whole chunk has been emitted, so the remaining lines are not
                        // examined.
                        break;
                    }
                    if(!line.startsWith("CREATE TABLE")){
                        // The column definition is emitted as the class writes it, so "`age`
                        // BIGINT(19) NOT NULL," becomes MODIFY COLUMN `age` BIGINT(19) NOT NULL. A
                        // FOREIGN KEY line that the table lacks joins _foreignKeys instead.
                        boolean identical = false;
                        // identical and columnExists choose the statement. A class line "\t`email`
                        // TEXT(65535) NULL," with no `email` in the table gives "ALTER TABLE
                        // `users` ADD COLUMN `email` TEXT(65535) NULL;", with the trailing comma
                        // removed.
                        boolean columnExists = false;
                        for(String _lineInTable : _matchingLines){
                                // Skip first line. e.g: CREATE TABLE `tableName`(
                                if(!_lineInTable.startsWith("CREATE TABLE")){
                                    if(!columnExists){
                                        String [] tableLine = _lineInTable.trim().split("\\s+");
                                        // A column is matched by its first token, the quoted name,
                                        // e.g. "`age`".
                                        if(classLine[0].trim().equals(tableLine[0].trim()))
                                            columnExists = true;
                                    }
                                    // REMOVE ALL UN-NECESSARY Characters (Number, letter only :) ) 
                                    // In sake of compare between Strings
                                    if(line.replaceAll("[^a-zA-Z0-9]", "").equals(_lineInTable.replaceAll("[^a-zA-Z0-9]", ""))){
                                        identical = true;
                                        break;
                                    }
                                }
                            }
                            // If the column exists but only the data in it is different
                            // Execute MODIFY column
                        if(!identical && line.contains("FOREIGN KEY"))
                            _foreignKeys += addForeignKey(tableName, line);
                        else if(!identical && columnExists)
                            _result += "ALTER TABLE `"+tableName+"` MODIFY COLUMN "+line.trim().replaceAll(",$", "")+";\n";
                            // If the column does not exists
                            // Execute ADD column 
                        else if(!identical && !columnExists) 
                            _result += "ALTER TABLE `"+tableName+"` ADD COLUMN "+line.trim().replaceAll(",$", "")+";\n";
                    }
                }
                // Reset so the next chunk searches for its own table and name.
                _matchingLines = null;
                tableName=null;
            }
            // Second pass, reversed: tables with no matching class are dropped. Columns with no
            // matching class line are dropped, a reference column together with its foreign key.
            for(String c:_tablesArr){               
                String [] _linesOfCurrentTable = c.split("\n");
                if(tableName==null){
                    matcher = pattern.matcher(c);
                    if (matcher.find())
                       tableName = matcher.group(0).replaceAll("`", "");
                }
                for(String line : _linesOfCurrentTable){
                    String [] tableLine = line.trim().split("\\s+");
                    // length>=2 to avoid classes that has one to many relationship(length==1) with other classes because
                    // it aint contains any FIELDS related to this class.
                    if(tableLine.length<2 || line.contains("ENGINE=INNODB;") || line.contains("FOREIGN KEY"))
                        continue;
                    // If it hasn't been set yet :)
                    if(_matchingLines==null){
                        // The same containment search in reverse: the table's "CREATE TABLE
                        // `users`(" must appear within some lowercased class chunk.
                        for(String entity : _classesArr){
                            // Ex: entity = CREATE TABLE `table` ...
                            if(entity.replaceAll("[^a-zA-Z0-9]", "").contains(line.replaceAll("[^a-zA-Z0-9]", ""))){
                                _matchingLines = entity.split("\n");
                                break;
                            }
                        }
                    }
                    // No class matches this table, so the table is dropped
                    if(_matchingLines==null){
                        // One DROP TABLE per missing table; the break means no column drops are
                        // generated for it.
                        _result += "DROP TABLE `"+tableName+"`;\n";
                        break;
                    }
                    if(!line.startsWith("CREATE TABLE")){
                        boolean columnExists = false;
                        for(String _lineInClass : _matchingLines){
                            // Skip first line. e.g: CREATE TABLE `tableName`(
                            if(!_lineInClass.startsWith("CREATE TABLE") && !columnExists){
                                String [] classLine = _lineInClass.trim().split("\\s+");
                                // Any class line with the same quoted name counts, since type
                                // differences were already turned into MODIFY in the first pass.
                                if(tableLine[0].trim().equals(classLine[0].trim()))
                                    columnExists = true;
                            }
                        }
                            // If the column does not exists
                            // Execute DROP column 
                        if(!columnExists)
                            _result += "ALTER TABLE `"+tableName+"` "+(c.contains("FOREIGN KEY ("+tableLine[0].trim()+")")?"DROP FOREIGN KEY `"+tableName+"_"+tableLine[0].replaceAll("`", "")+"`, ":"")+"DROP COLUMN "+tableLine[0].trim()+";\n";
                    }
                }
                _matchingLines = null;
                tableName=null;
            }
            // Constraints come last, after every CREATE and ADD COLUMN they may depend on.
            _result+=_foreignKeys;
            // Five characters or fewer count as no change, and no file is written. The migrations
            // folder must already exist, because FileWriter does not create directories.
            if(_result.length()>5){
                _sqlFile = new File(migrationsPath+_fileName+".sql");
                _sqlFile.setWritable(true);
                writer = new BufferedWriter(new FileWriter(_sqlFile));
                writer.append(_result);
                if(writer!=null)
                    writer.close();
            }
            return _result;
        } catch (IOException ex) {
            Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
        } 
        return "";
    }   
    /**
     * Splitting "FOREIGN KEY (`author_id`) REFERENCES `users`(`id`)" on backticks gives the column
     * at index 1 and the referenced table at index 3. A foreign key's name must be unique in the
     * database, so it is named after its table and column, e.g. posts_author_id.
     */
    private static String addForeignKey(String tableName,String foreignKeyLine){
        String [] _splitForeignKeyLine = foreignKeyLine.split("`");
        // The column is the text after the first backtick and the referenced table the text after
        // the third. The marker line that follows is a "#" comment to MySQL when the file runs.
        return "ALTER TABLE `"+tableName+"` ADD CONSTRAINT `"+tableName+"_"+_splitForeignKeyLine[1]+"` FOREIGN KEY (`"+_splitForeignKeyLine[1]+"`) REFERENCES `"+_splitForeignKeyLine[3]+"`(`id`);\n"
                + "#END OF TABLE\n";
    }
    /**
     * Tries CREATE DATABASE on the server-level connection. Any SQLException, such as the database
     * already existing, is ignored. Both the statement and con are closed afterwards, so the
     * caller must reconnect.
     */
    private static void createDbIfNotExists(String dbName){
        if(con!=null){
            try {
                statement = con.prepareStatement("CREATE DATABASE `"+dbName+"`;");
                statement.executeUpdate();
            } catch (SQLException ex) {
            } finally{
                try {
                    if(!statement.isClosed())
                        statement.close();
                    if(!con.isClosed())
                        con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    /**
     * Maps one field declaration to a column definition, or to "RELATIONSHIP" after recording the
     * reference in relationShips. The checks run in order and the first match wins.
     */
    private static String getFieldType(String fieldLine,String className){
        if(fieldLine.contains("private int "))
            return " INT(10) NOT NULL"+(fieldLine.contains(" id;")?" AUTO_INCREMENT":"");
        if(fieldLine.contains("private float "))
            return " FLOAT(12) NOT NULL";
        if(fieldLine.contains("private double "))
            return " DOUBLE NOT NULL";
        if(fieldLine.contains("private long "))
            return " BIGINT(19) NOT NULL";
        if(fieldLine.contains("private short "))
            return " SMALLINT(5) NOT NULL";
        if(fieldLine.contains("private boolean"))
            return " CHAR(1) NULL";
        if(fieldLine.contains("private List<")){
            // Cutting at the first ">" or "^" turns "private List<Tag> tags;" into "private
            // List<Tag", and then into "Tag". The field name is what remains after removing the
            // List part and ";", so the entry is "MANY-Tag-tags".
            String _relatedClassName = fieldLine.replaceAll("[>^].*", "");
            _relatedClassName=_relatedClassName.replaceAll("private List\\<", "").trim();
            if(classNames.contains(_relatedClassName)){
                if(relationShips.get(className)==null)
                    relationShips.put(className, "MANY-"+_relatedClassName+"-"+fieldLine.replaceAll("private List\\<.*[>^]|;", "").trim());
                else
                    relationShips.put(className, relationShips.get(className)+",MANY-"+_relatedClassName+"-"+fieldLine.replaceAll("private List\\<.*[>^]|;", "").trim());
                return "RELATIONSHIP";
            }
        }
        // A single reference like "private User author;" splits into "private", "User", "author;"
        // and is recorded as "ONE-User-author", appended after a comma like the List entries.
        String[] splitField = fieldLine.split("\\s");
        // A list of a non-model type also reaches this point: "private List<String> names;" has
        // second token "List<String>", which is not in classNames, so it becomes TEXT.
        if(classNames.contains(splitField[1].trim())){
            relationShips.put(className, (relationShips.get(className)==null?"":relationShips.get(className)+",")+"ONE-"+splitField[1].trim()+"-"+splitField[2].replaceAll("[^a-zA-Z0-9]", ""));
            return "RELATIONSHIP";
        }
        // Temporary string data type is TEXT.
        return " TEXT(65535)"+(fieldLine.contains(" id;")?" NOT NULL":" NULL");
    }
    /**
     * Builds CREATE TABLE text for every model from its source file. It needs the migrations
     * folder left by prepareClasses, and it fills relationShips through getFieldType as a side
     * effect.
     */
    private static String createSqlEntity(String dbContextPath,String dbUrl,String username,String password){
        String[] splitMainPath = dbContextPath.split("\\/");
        String migrationFolder = "";
        if(splitMainPath.length>1){
            for(String s : splitMainPath){
                if(!s.contains(".java"))
                    migrationFolder+=s+"/";
            }
        }
        String mainPath = migrationFolder;
        migrationFolder +="migrations/";
        File checkPrePrepared = new File(migrationFolder);
        // Returning null makes addOption stop before comparing anything.
        if(!checkPrePrepared.exists()){
            System.out.println("Have you enabled migration?\n"
                    + "If yes, have you deleted \"migrations\" folder?\n"
                    + "If yes, you have to add \"migrations\" folder :)");
            return null;
        }
        StringBuilder _builder = new StringBuilder();
        for(String className : classNames){
            BufferedReader br = null;
            List<String> fields = new ArrayList<>();        
            try {
                // Model files are read from the context's directory, one per class name.
                br = new BufferedReader(new FileReader(mainPath+className+".java"));
                List<String> lines =new ArrayList<>();
                br.lines().forEach(x->{
                    lines.add(x);
                });
                br.close();
                
                for(String line: lines){
                    if(isField(line)){
                        fields.add(line.trim());
                    }
                }
                // The table name is the class name plus "s", e.g. User gives `Users`, which
                // compareEntities later lowercases.
                _builder.append("CREATE TABLE `"+className+"s`(\n");
                for(int i=0;i<fields.size();i++){
                    String[] splitField = fields.get(i).split("\\s");
                    String fieldName = splitField[splitField.length-1].replaceAll("[^a-zA-Z0-9]", "").trim();
                    String returnType = splitField[1].trim();
                    // Only fields with a public getter and setter become columns. The IsDirty
                    // flags added by editClass have a private getter and no setter, so they do not
                    // become columns.
                    if(hasGetterAndSetter(lines, returnType, fieldName)){
                        String fieldType =getFieldType(fields.get(i),className);
                        _builder.append("\t`"+fieldName+"`");
                        _builder.append(fieldType+",\n");
                    }
                }
                // Every table gets PRIMARY KEY (`id`), so each model is expected to declare an id
                // field.
                _builder.append("\tPRIMARY KEY (`id`)\n");
                // For User with int id and String name, the chunk reads "CREATE TABLE `Users`(",
                // "\t`id` INT(10) NOT NULL AUTO_INCREMENT,", "\t`name` TEXT(65535) NULL,",
                // "\tPRIMARY KEY (`id`)", ") ENGINE=INNODB;" and the marker.
                _builder.append(") ENGINE=INNODB;\n#END OF TABLE");
            } catch (IOException ex) {
                Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
            } 
        }
        return _builder.toString();
    }
    /**
     * Renders the connected database's tables in the same text form that createSqlEntity produces,
     * so compareEntities can compare them line by line. con must already point at the target
     * database.
     */
    private static String readTables(){
        try {
            DatabaseMetaData metaData = con.getMetaData();
            // JDBC result column 3 is TABLE_NAME. Below, column indices 4, 6, 7 and 18 are
            // COLUMN_NAME, TYPE_NAME, COLUMN_SIZE and IS_NULLABLE.
            ResultSet result = metaData.getTables(null, "%", null, new String[] { "TABLE" });
            StringBuilder builder= new StringBuilder();
            while (result.next()) {
                String tableName = result.getString(3);
                builder.append("CREATE TABLE `"+tableName+"`(\n");
                ResultSet columns = metaData.getColumns(null,null,tableName,null);
                while(columns.next()){
                    String columnName = columns.getString(4);
                    // " " or " NOT " is completed by "NULL", so a nullable text column renders as
                    // "\t`name` TEXT(65535) NULL".
                    String isNull = columns.getString(18).equals("YES")?" ":" NOT ";
                    String columnType = columns.getString(6);
                    String columnSize = columns.getString(7);
                    // INT columns whose name lacks "_id" are written NOT NULL, and an INT `id`
                    // gets AUTO_INCREMENT. DOUBLE takes no single length. This mirrors
                    // getFieldType, so unchanged columns compare identical.
                    builder.append("\t`"+columnName+"` "+columnType+(columnType.equals("DOUBLE")?"":"("+columnSize+")")+
                            (columnType.equals("INT")&& !columnName.contains("_id")?" NOT NULL":isNull+"NULL")+
                            (columnName.equals("id") && columnType.equals("INT")?" AUTO_INCREMENT":""));
                    builder.append(",\n");
                }
               ResultSet getKeys = metaData.getPrimaryKeys(null,null,tableName);
                while (getKeys.next()) {
                   // One line is written per primary-key column, and it always names `id`.
                   builder.append("\tPRIMARY KEY (`id`),");
                }
                getKeys = metaData.getImportedKeys(null, null, tableName);
                while (getKeys.next()) {
                    if(!builder.toString().endsWith("\n"))
                        builder.append("\n");
                    // Imported-key columns 8 and 3 are FKCOLUMN_NAME and PKTABLE_NAME, giving e.g.
                    // "FOREIGN KEY (`author_id`) REFERENCES `users`(`id`) ...".
                    builder.append("\t"+"FOREIGN KEY (`"+getKeys.getString(8)+"`) REFERENCES `"+getKeys.getString(3)+"`(`id`) ON DELETE CASCADE ON UPDATE CASCADE,");  
                }
                // Removes the comma after the table's last line before closing it.
                builder.deleteCharAt(builder.lastIndexOf(","));
                builder.append("\n) ENGINE=INNODB;");
                builder.append("\n#END OF TABLE\n");
            }
            // An empty builder means there are no tables. "NOTABLEFOUND" is a single token that
            // matches no class chunk, so every model becomes a new table.
            if(builder.length()<10)
                return "NOTABLEFOUND";
            return builder.toString(); 
        } catch (SQLException ex) {
            Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    /**
     * Rewrites one model source. Each field with a public getter and setter gets an IsDirty flag
     * and getter after its declaration, plus a flag assignment after its setter's signature. The
     * original moves to migrations/bak.
     */
    private static void editClass(String path,String fileName) {
        BufferedReader br = null;
        BufferedWriter writer = null;
        List<String> fields = new ArrayList<>();
        File tempFile = null;
        boolean _written = false;
        try {
                br = new BufferedReader(new FileReader(path + fileName+".java"));
                List<String> lines =new ArrayList<>();
                br.lines().forEach(x->{
                    lines.add(x);
                });
                for(String line: lines){
                    if(isField(line)){
                        fields.add(line.trim());
                    }
                }
                for(int i=0;i<fields.size();i++){
                    String[] splitField = fields.get(i).split("\\s");
                    String fieldName = splitField[splitField.length-1].replaceAll("[^a-zA-Z0-9]", "").trim();
                    String returnType = splitField[1].trim();
                    // i-- keeps the index on the element that shifted into the removed slot.
                    if(!hasGetterAndSetter(lines, returnType, fieldName))
                        fields.remove(i--);
                }
                // The temp file sits beside the model, so renaming it into place never crosses file
                // systems.
                tempFile = File.createTempFile(fileName, ".tmp", new File(path).getAbsoluteFile());
                tempFile.setWritable(true);
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
                for(String line : lines){
                    writer.write(line);
                    writer.write("\n");
                    // Each written line is checked against every kept field, in field order.
                    for(int i=0;i<fields.size();i++){
                        String[] splitField = fields.get(i).split("\\s");
                        String fieldName = splitField[splitField.length-1].replaceAll("[^a-zA-Z0-9]", "").trim();
                        String _setter = "public void set"+fieldName.toLowerCase() ;
                        // "this.nameIsDirty = true;" is written on the line after the setter's
                        // signature, so it lands inside the body only when that line ends with the
                        // opening brace.
                        if(line.toLowerCase().contains(_setter)){
                            writer.write("        this."+fieldName+ "IsDirty = true;\n");
                        }
                        // A line containing the whole trimmed declaration, e.g. "private String
                        // name;", is followed by "private boolean nameIsDirty;" and
                        // getNameIsDirty(). The break stops after the first field matched.
                        if(line.toLowerCase().contains(fields.get(i).toLowerCase().trim())){
                            writer.write("\n    private boolean "+fieldName+"IsDirty;\n");
                            writer.write("    private boolean get"+fieldName.substring(0,1).toUpperCase()+fieldName.substring(1)+"IsDirty() {\n" );
                            writer.write("        return this."+fieldName+ "IsDirty;\n    }\n");
                            break;
                        }
                    }
                }
                // Set only after every line has been written, so an IOException leaves it false
                // and the original is not replaced.
                _written = true;
        }    
      catch(IOException ex) {
        Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
      } finally {
            try {
                if (br != null) 
                    br.close();
                if(writer !=null)
                    writer.close();
                if(tempFile!=null){
                    File oldFiles = new File(path+"migrations/bak");
                    // Creating migrations/bak also creates migrations, which prepareClasses reads
                    // as migration already enabled.
                    if(!oldFiles.exists())
                        oldFiles.mkdirs();
                    // Only a fully written temp file takes the model's name, and only once the original
                    // has moved to migrations/bak/<Name>.bak.
                    if(_written && new File(path+fileName+".java").renameTo(new File(path+"migrations/bak/"+fileName+".bak")))
                        tempFile.renameTo(new File(path+fileName+".java"));
                    // After a successful rename the temp name no longer exists and delete has no
                    // effect; otherwise this removes the leftover temp file.
                    tempFile.delete();
                }
            } catch (IOException ex) {
                Logger.getLogger(PrepareClasses.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Comments are stripped from the whole file first, so a commented-out accessor does not count.
     */
    private static boolean hasGetterAndSetter(List<String> lines,String returnType,String fieldName){
        boolean getter = false;
        boolean setter = false;
        String fileWithoutComments =String.join("\n", lines);
        fileWithoutComments = fileWithoutComments.replaceAll("\\/\\*([^*]|[\\r\\n]|(\\*+([^*\\/]|[\\r\\n])))*\\*+\\/|\\/\\/.*","");
        String [] _lines = fileWithoutComments.split("\n");
        for(String line : _lines){
            // A getter line must reduce exactly to e.g. "publicstringgetname", as "public String
            // getName() {" does, so the signature must stand alone on its line with at most its
            // brace.
            String _getter = "public"+returnType.toLowerCase().replaceAll("[^a-zA-Z0-9]", "")+"get"+fieldName.toLowerCase();
            String _setter = "public void set"+fieldName.toLowerCase();
            String currentLine = line.toLowerCase().replaceAll("[^a-zA-Z0-9]", "");
            if(currentLine.trim().equals(_getter.trim()))
                getter = true;
            // A setter only needs "public void set<name>", lowercased and with single spaces,
            // somewhere on a line.
            if(line.toLowerCase().contains(_setter))
                setter = true;
        }
        return getter&&setter;
    }
    /**
     * "private String name;" counts as a field. Static or final fields, and declarations that do
     * not end with ";" on the same line, do not.
     */
    private static boolean isField(String line){
        return line.trim().startsWith("private ") && line.trim().endsWith(";")
                && !line.trim().contains(" static ") && !line.trim().contains(" final ");
    }
    /**
     * Scans the context source line by line, collecting model names into classNames, and returns
     * whether the DbContext marker was seen.
     */
    private static boolean readClasses(String path){    
        try 
        { 
            // Greedy match from "<" to the last ">" with no ")" between them: "private DbSet<User>
            // users;" captures "User".
            String regex = "\\<([^)]+)\\>";
            Pattern pattern= Pattern.compile(regex);
            BufferedReader br = new BufferedReader(new FileReader(path)); 
            br.lines().forEach(x->{
                // Needs spaces on both sides, as in "public class AppContext extends DbContext {".
                if(x.toLowerCase().contains(" extends dbcontext "))
                    isValidContext = true;
                if(x.contains("private DbSet<")){
                    Matcher matcher = pattern.matcher(x);
                    String _className ="";
                    while (matcher.find()) {
                        for (int i = 1; i <= matcher.groupCount(); i++) {
                            _className =matcher.group(i);
                        }
                    }
                    classNames.add(_className);
                }
            });
            br.close();
            // Class names are collected even when the marker is missing; the method then returns
            // false.
            if(!isValidContext)
                return false;
            return true;
        }catch (IOException ex) { 
            Logger.getLogger(EF.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(EF.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(EF.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
