/*
 * Manages XMPP privacy lists through Smack's PrivacyListManager on the one connection given at
 * construction. createPrivacyList installs and activates a list that lets only mutually subscribed
 * contacts through, blockUser and unblockUser add or remove per-jid deny rules, and getPrivacyList
 * strips a list down to its remaining jid rules. Each server call that fails with a Smack
 * no-response, not-connected or XMPP error is printed and swallowed, so the block methods report
 * failure as false and the others do not report it at all.
 */
package com.evrevio.weheyxmppconn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyListAdapter {
    private final AbstractXMPPConnection xmppConn;

    public PrivacyListAdapter(AbstractXMPPConnection xmppConn) {
        this.xmppConn = xmppConn;
    }

    /**
     * Rewrites the named list on the server rather than returning it; if the fetch fails,
     * privacyList stays null and nothing else happens.
     */
    public void getPrivacyList(String listName) {
        PrivacyListManager plm = PrivacyListManager.getInstanceFor(xmppConn);
        PrivacyList privacyList = null;
        List<PrivacyItem> privListItem = new ArrayList<>();

        try {
            privacyList = plm.getPrivacyList(listName);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        if (privacyList != null) {
            // Keep every item except subscription rules and the server domain jid, renumbering the order
            for (PrivacyItem privItem : privacyList.getItems()) {
                if (!privItem.getType().equals(PrivacyItem.Type.subscription)
                        && !(privItem.getType().equals(PrivacyItem.Type.jid)
                        && privItem.getValue().equals("evrevio.co"))) {

                    // Orders are renumbered from the count of kept items, so kept items that had
                    // orders 5 and 7 become 1 and 2 and the result has no gaps.
                    PrivacyItem auxItem = new PrivacyItem(privItem.getType(), privItem.getValue(), privItem.isAllow(), privListItem.size() + 1);
                    privListItem.add(auxItem);

                }
            }

            try {
                // A list left with no items is not written back; the active list is declined first
                // so that the list is no longer in use when it is deleted.
                if (!privListItem.isEmpty()) {
                    plm.updatePrivacyList(listName, privListItem);
                    plm.setActiveListName(listName);
                } else {
                    plm.declineActiveList();
                    plm.deletePrivacyList(listName);
                }

            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Four subscription rules, checked in order 1 to 4, allow contacts with a both subscription
     * and deny none, to and from, so only mutual contacts pass; the new list is then made active.
     */
    protected void createPrivacyList(String listName) {
        List<PrivacyItem> privListItem = new ArrayList<>(4);
        privListItem.add(new PrivacyItem(PrivacyItem.Type.subscription, "both", true, 1));
        privListItem.add(new PrivacyItem(PrivacyItem.Type.subscription, "none", false, 2));
        privListItem.add(new PrivacyItem(PrivacyItem.Type.subscription, "to", false, 3));
        privListItem.add(new PrivacyItem(PrivacyItem.Type.subscription, "from", false, 4));
        try {
            PrivacyListManager.getInstanceFor(xmppConn).createPrivacyList(listName, privListItem);
            PrivacyListManager.getInstanceFor(xmppConn).setActiveListName(listName);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public boolean blockUser(String listName, String jid) {
        try {
            List<PrivacyItem> privacyItems = PrivacyListManager.getInstanceFor(xmppConn).getPrivacyList(listName).getItems();
            // The deny rule is appended after the existing items with order size + 1, so a list of
            // 4 items gets the new rule at order 5, and the whole list is then sent back as a
            // replacement.
            privacyItems.add(new PrivacyItem(PrivacyItem.Type.jid, jid, false, privacyItems.size() + 1));
            PrivacyListManager.getInstanceFor(xmppConn).updatePrivacyList(listName, privacyItems);
            return true;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Reached only when one of the caught exceptions was thrown.
        return false;
    }

    public boolean unblockUser(String listName, String jid) {
        try {
            List<PrivacyItem> privacyItems = PrivacyListManager.getInstanceFor(xmppConn).getPrivacyList(listName).getItems();
            for (Iterator<PrivacyItem> i = privacyItems.iterator(); i.hasNext(); ) {
                PrivacyItem item = i.next();
                // Only the first matching jid item is removed; the remaining orders are left as
                // they are, gaps included.
                if (item.getType() == PrivacyItem.Type.jid && item.getValue().equals(jid)) {
                    i.remove();
                    break;
                }
            }
            // Written back and reported as true even when no item matched jid.
            PrivacyListManager.getInstanceFor(xmppConn).updatePrivacyList(listName, privacyItems);
            return true;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
