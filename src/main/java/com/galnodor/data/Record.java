/*
 * Persistable record keyed by its key field, with alias, label and detail strings; label and
 * detail also serve as a driver's vehicle model and plate through the Portuguese-named accessors.
 */
package com.galnodor.data;

public class Record extends Persistable<Record>{

    public String key;
    public String alias;
    public String label;
    public String detail;

    public Record(Class<Record> type, String key) {
        super(Record.class);
        this.key = key;
    }

    public Record() {
        super(Record.class);
    }

    @Override
    public String key() {
        // ObjectStore builds the storage key from this value, so a record with key abc is stored
        // under record-abc, and two records with equal keys share one entry.
        return key;
    }
    
    public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/** A cached driver's vehicle model, kept as the label. */
	public String getModelo() {
		return label;
	}

	public void setModelo(String modelo) {
		this.label = modelo;
	}

	/** A cached driver's plate, kept as the detail. */
	public String getPlaca() {
		return detail;
	}

	public void setPlaca(String placa) {
		this.detail = placa;
	}
}
