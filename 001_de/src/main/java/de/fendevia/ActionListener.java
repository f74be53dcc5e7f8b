/*
 * Callback that receives an integer action code; ItemBar reports its item and soft-slot actions
 * through it.
 */
package de.fendevia;

public interface ActionListener {

    void onAction(int actionID);

}
