package com.galnodor.data;

public class RideInfo extends Persistable<RideInfo> {

	public String name;
	public String address;
	public String phone;
	public String plate;
	public String model;
	public String color;
	public String notes;

	@Override
	public String key() {
		// The name is the identity key, so two RideInfo objects with the same name share one key,
		// and a null name gives a null key.
		return name;
	}

	/**
	 * @param name
	 * @param address
	 * @param phone
	 * @param color
	 * @param plate
	 * @param model
	 * @param placa
	 * @param notes
	 */
	public RideInfo(String name, String address, String phone, String color,
			String plate, String model, String placa, String notes ) {
		super(RideInfo.class);
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.plate = plate;
		this.model = model;
		this.color = color;
		this.plate = placa;
		this.notes = notes;
	}

	public RideInfo() {
		super(RideInfo.class);
	}
}
