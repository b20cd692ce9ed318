/*
 * Declares two callbacks that receive a Data object: OnComplete with the operation's error code,
 * and OnChange.
 */
package com.calnozo.slunc;

//////////////////////////////////////////////////////////////////////////
// IDataListenerProtocol
//////////////////////////////////////////////////////////////////////////

public interface IDataListenerProtocol
{
    void OnComplete(Data data, Slunc.EError error);
    void OnChange(Data data);
}
