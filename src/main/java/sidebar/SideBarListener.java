package sidebar;

/** The host of the contact book's side bar (comm_book.side_bar.SideBarFragment): the function chosen, by its pty_no. */
public interface SideBarListener {

    void onFunctionSelected(String ptyNo);
}
