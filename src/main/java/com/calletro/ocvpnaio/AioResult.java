package com.calletro.ocvpnaio;

/**
 * The account APIs' answer (Gson). errCode 0 is success; 211-216 are the errors the screens map.
 */
public class AioResult {
    public int errCode;
    public String bonusCode;
    public String userName;
    public String userPass;
    public String email;
    public String autoGenedFlag;

    public boolean isSuccess() {
        return errCode == 0;
    }
}
