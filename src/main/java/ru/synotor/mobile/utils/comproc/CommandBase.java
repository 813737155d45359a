/*
 * Base for device commands: a subclass supplies a command id, a request builder and the ordered
 * reply states that callers walk through with getState and nexState.
 */
package ru.synotor.mobile.utils.comproc;

public abstract class CommandBase {
    public final int iID;

    public int iStateIndex = 0;
    public final States[] states;

    public enum States {
        READ_RESULT,
        READ_DIVIDER,
        READ_ZERO,
        READ_LEN_WITH_DIVIDER,
        READ_RAW_DATA,
        READ_CRC16,
        READ_RAWZEROEND
    }

    public CommandBase(int commandId, States[] states){
        this.iID = commandId;
        this.states = states;
        this.reset();
    }

    public int getID(){
        return iID;
    }

    public abstract byte[] genRequest(Object... values)throws Exception;

    public States getState(){
        return states[iStateIndex];
    }

    /**
     * Past the last state it resets to 0 and returns false, so with two states the calls return
     * true, then false.
     */
    public boolean nexState(){
        iStateIndex++;
        if(iStateIndex>= states.length){
            reset();
            return false;
        }
        return true;
    }

    public void reset(){
        iStateIndex = 0;
    }
}
