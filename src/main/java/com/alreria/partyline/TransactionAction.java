/*
 * Callback interface whose one method receives a string-to-string map.
 */
package com.alreria.partyline;

import java.util.Map;

interface TransactionAction {
    public void perform(Map<String, String> inRoot);
}
