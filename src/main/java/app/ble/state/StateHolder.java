/*
 * Pairs an int state given at construction, exposed only by a getter, with a settable boolean flag
 * that starts false.
 */
package app.ble.state;

public class StateHolder  {

    public int state;
    public boolean flag;

    public StateHolder(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
