// Stands in for com.pf.common.model.MakeupColorInfo of the vendor common library: a makeup colour's id and index.
package com.pf.common.model;

public class MakeupColorInfo {
}
