/*
 * Contract for turning a synchronization response into a list of SettingSyn records.
 */
package cn.com.zenvania.cmat.adapter;

import cn.com.zenvania.cmat.bean.SettingSyn;

import java.util.List;

public interface AllSynParser
{
	
	public List<SettingSyn> parse();
}
