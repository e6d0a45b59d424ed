/**
 * The start of java -jar Migration.jar: sends each command to PrepareClasses.
 */
public class EF {

    /**
     * Dispatches on the first argument and the argument count: -enable takes exactly one context
     * path, while -add and -update take three to five arguments, passing null for an absent
     * username or password (for example, "-add ctx url user" leaves the password null); any other
     * input prints usage.
     */
    public static void main(String[] args) {
        if(args.length==2 && args[0].equals("-enable"))
            PrepareClasses.prepareClasses(args[1]);
        else if(args.length>=3 && args.length<=5 && args[0].equals("-add"))
            PrepareClasses.addOption(args[1], args[2], args.length>3?args[3]:null, args.length>4?args[4]:null);
        else if(args.length>=3 && args.length<=5 && args[0].equals("-update"))
            PrepareClasses.updateDatabase(args[1], args[2], args.length>3?args[3]:null, args.length>4?args[4]:null);
        else
            System.out.println("Usage: java -jar Migration.jar -enable \"<context file>\" | -add|-update \"<context file>\" \"<jdbc url>\" [username] [password]");
    }
}
