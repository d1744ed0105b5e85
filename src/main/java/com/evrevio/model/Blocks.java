/*
 * Holds a list of block records and gives both the list and each record value equality.
 * Blocks.equals compares the lists element by element through Block.equals, and Blocks.hashCode
 * folds the element hashes, so lists with the same records in the same order compare and hash
 * alike. The records are filled in by BlocksResponseDeserialize.
 */
package com.evrevio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Blocks implements Serializable {
    /**
     * The reference is final, so callers fill and clear this one list rather than replace it.
     */
    public final List<Block> blockList = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        boolean r = false;
        if (o instanceof Blocks) {
            Blocks aux = (Blocks) o;
            // An empty argument list equals only an empty list, so two empty Blocks are equal.
            if (aux.blockList.isEmpty()) {
                r = blockList.isEmpty();
            } else {
                // A size mismatch leaves r false. Equal sizes start r at true, and the first
                // differing pair returns false at once.
                if (blockList.size() == aux.blockList.size()) {
                    r = true;
                    for (int i = 0; i < blockList.size(); i++) {
                        if (!aux.blockList.get(i).equals(blockList.get(i)))
                            return false;
                    }
                }
            }

        }
        return r;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (Block c : blockList) {
            // This is an order-sensitive fold in int arithmetic that wraps on overflow. An empty
            // list hashes to 1.
            result = result * 37 + c.hashCode();
        }
        return result;
    }

    public static class Block implements Serializable {
        /**
         * Every field defaults to an empty string, so equals and hashCode can call methods on the
         * fields without a null check, as long as nothing assigns null.
         */
        public String user_blocking = "";
        public String user_blocked = "";
        public String block_type = "";
        public String room_jid = "";

        public String userAvatar = "";
        public String userName = "";
        public String languages = "";
        public String user_jid = "";

        public String user_sex = "";
        public String age = "";

        @Override
        public boolean equals(Object o) {
            if (o instanceof Block) {
                Block aux = (Block) o;
                return user_blocking.equals(aux.user_blocking) &&
                        user_blocked.equals(aux.user_blocked) &&
                        block_type.equals(aux.block_type) &&
                        userAvatar.equals(aux.userAvatar) &&
                        userName.equals(aux.userName) &&
                        languages.equals(aux.languages) &&
                        user_jid.equals(aux.user_jid) &&
                        user_sex.equals(aux.user_sex) &&
                        age.equals(aux.age) &&
                        room_jid.equals(aux.room_jid);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 37 * result + user_blocking.hashCode();
            result = 37 * result + user_blocked.hashCode();
            result = 37 * result + block_type.hashCode();
            result = 37 * result + userAvatar.hashCode();
            result = 37 * result + userName.hashCode();
            result = 37 * result + languages.hashCode();
            result = 37 * result + user_jid.hashCode();
            result = 37 * result + user_sex.hashCode();
            result = 37 * result + age.hashCode();
            result = 37 * result + room_jid.hashCode();
            return result;
        }
    }
}
