/*
 * Builds the source text of scripts run through the execute method, whose replies VKApi.send then
 * processes. Each script returns its main data plus owner lists under profiles, groups or chats,
 * which send strips out and caches before the caller sees the reply.
 */
package kidl.player.is.api;

public class VKExecutes {
    /**
     * owner_id is concatenated into the script text. The script loads the current user's profile,
     * up to 2 albums and up to 1000 audios, and returns them as profiles, albums and audios;
     * getOwnerAudio's album count check depends on the limit of 2.
     */
    public static String start(int owner_id) {
        return "var user = API.users.get({\"fields\":\"photo_50,photo_100,sex,verified,has_photo,online,last_seen\"});\n" +
                "return {\"albums\":API.audio.getAlbums({\"count\":2,\"owner_id\":" + owner_id + "}).items,\"audios\":API.audio.get({\"count\":1000,\"owner_id\":" + owner_id + "}).items,\"profiles\":user};";
    }

    /**
     * Takes its inputs from Args, so the caller passes count, offset, fields_user and fields_group
     * as request parameters, and a count of 0 falls back to 20. A user_id that is positive or
     * below -2000000000 goes to profiles, and other negative ids are negated into groups. A
     * nonzero chat_id goes to chats and is added to items as chat_id + 2000000000, so chat 3
     * becomes 2000000003; items keeps every user_id, including 0.
     */
    public static String getDialogs() {
        return "" +
                "var count = parseInt(Args.count);\n" +
                "if (count == 0) {\n" +
                "    count = 20;\n" +
                "}\n" +
                "var userFields = Args.fields_user;\n" +
                "var groupFields = Args.fields_group;\n" +
                "var offset = parseInt(Args.offset);\n" +
                "var dialogs = API.messages.getDialogs({\"count\":count,\"offset\":offset}).items;\n" +
                "var profiles = [];\n" +
                "var groups = [];\n" +
                "var chats = [];\n" +
                "var i = 0;\n" +
                "var dialog;\n" +
                "var id = 0;\n" +
                "var ids = [];\n" +
                "while (i != dialogs.length) {\n" +
                "    dialog = dialogs[i].message;\n" +
                "    id = parseInt(dialog.user_id);\n" +
                "    ids.push(id);\n" +
                "    if (id != 0) {\n" +
                "        if (id > 0 || -2000000000 > id) {\n" +
                "            profiles.push(id);\n" +
                "        } else {\n" +
                "            id = -id;\n" +
                "            groups.push(id);\n" +
                "        }\n" +
                "    }\n" +
                "    if (parseInt(dialog.chat_id) != 0) {\n" +
                "        chats.push(dialog.chat_id);\n" +
                "        ids.push(dialog.chat_id + 2000000000);\n" +
                "    }\n" +
                "    i = i + 1;\n" +
                "}\n" +
                "\n" +
                "var response = {};\n" +
                "response.items = ids;\n" +
                "if (profiles.length != 0) {\n" +
                "  response.profiles = API.users.get({\"user_ids\":profiles,\"fields\":userFields});\n" +
                "}\n" +
                "if (groups.length != 0) {\n" +
                "  response.groups = API.groups.getById({\"group_ids\":groups,\"fields\":groupFields});\n" +
                "}\n" +
                "if (chats.length != 0) {\n" +
                "  response.chats = API.messages.getChat({\"chat_ids\":chats,\"fields\":userFields});\n" +
                "}\n" +
                "return response;\n" +
                "\n";
    }
}
