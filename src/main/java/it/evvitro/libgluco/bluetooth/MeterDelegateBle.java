/*
 * Declares callbacks for BLE log messages, connection, download progress, pairing, search and
 * dongle-wait events.
 */
package it.evvitro.libgluco.bluetooth;

public interface MeterDelegateBle
{
	void MeterLogble(String log);
	void MeterConnectedble();
	void MeterDownloadBle();
	void MeterDownloadedble(int count);
	void MeterDownloadCompleteble();
	void MeterPairInProgress();
	void MeterPairComplete();
	void MeterSearchBle();
	void MeterFind();
	void MeterSearchBleApex();
	void MeterFindApex();
	void waitfordongle();
}
