// Stands in for com.pf.common.utility.NetworkRecord of the vendor common library: an entry of the network request
// history shown in the test settings.
package com.pf.common.utility;

public class NetworkRecord {
}
