package com.zallatia.bo;

/**
 * One pending server update, kept as a row of the SyncToServer table.
 */
public class SyncToServer {

	/**
	 * Position in the list read, starting at 1; not the row id.
	 */
	private int id;
	private String url;
	private String dataTable;
	private String dataColumn;
	private String dataId;
	private String operation;

	public SyncToServer() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDataTable() {
		return dataTable;
	}

	public void setDataTable(String dataTable) {
		this.dataTable = dataTable;
	}

	public void setDataColumn(String dataColumn) {
		this.dataColumn = dataColumn;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

}
