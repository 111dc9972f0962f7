public class Dictionary {

    private Dictionary() {
    }

    /**
     * Returns {command, parameters, senderID}; see cleanProtocolMsg.
     */
    public static String[] getJSMsg(String protocolMsg) {

        return cleanProtocolMsg(protocolMsg);

    }

    /**
     * Extracts the bare command: "#~5@SET x?" gives "SET". Used to match a reply against the sent
     * command.
     */
    public static String getProtocolMsg(String msg) {

        msg = msg.replace("#", "").replace("?", "");

        if (msg.contains("@")) {
            msg = msg.substring(msg.indexOf('@') + 1);
        }

        String[] tmpArr = msg.split(" ");

        return tmpArr[0].replace(" ", "").trim();
    }

    /**
     * "~7@VAL 12 OK" gives {"VAL", "12", "7"}. The senderID is "0" unless a '~' comes before the
     * '@'.
     */
    private static String[] cleanProtocolMsg(String msg) {

        String senderID = "0";
        
        if(msg.contains("~") && msg.contains("@")
                && msg.indexOf("~") < msg.indexOf("@")) {
            senderID = msg.substring(msg.indexOf("~") + 1, msg.indexOf("@"));
        }
        
        msg = msg.replace("~", "");

        if (msg.contains("@")) {
            msg = msg.substring(msg.indexOf('@') + 1);
        }

        // Removes every "OK" in the message, including one inside the parameters.
        if (msg.contains("OK")) {
            msg = msg.replace("OK", "");
        }

        int spaceIndex = msg.indexOf(" ");
        if (spaceIndex < 0) {
            spaceIndex = msg.length();
        }

        String cmd = msg.substring(0, spaceIndex);
        cmd = cmd.replace(" ", "").replace("?", "").trim();

        String parameters = spaceIndex < msg.length()
                ? msg.substring(spaceIndex + 1).trim() : "";

        return new String[] {cmd, parameters, senderID};
    }
}
