/*
 * Plain serializable bean holding a vehicle's description (type, brand, model, plate, size,
 * features, images) together with the fields of a ride service offer, such as its id, type, icons
 * and prices. Getters and setters only read and write fields; no method checks or converts values
 * except isCar, which compares the vehicle type. Some getters expose a field under a second name:
 * getVehicleImage returns the map icon and getCategory returns the type.
 */
package com.galnodor.data;

import java.io.Serializable;

public class VehicleInfo implements Serializable {

    /**
     * These strings, like every object field here, stay null until a setter runs.
     */
    private String vehicleType, fuel, fuelType, plate;
    private String model;
    private String brand;
    private String color; 
    /**
     * Numeric and boolean fields default to 0.0 and false when never set, so a zero weight or
     * height cannot be told apart from a missing one.
     */
    private double weight;
    private double height;
    private boolean airConditioning;
	private boolean trunk;
    private String  imageUrl;
    private String mapIcon;
    private boolean approved;
	public VehicleInfo() {
    }

        public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public boolean isCar() {
        // The comparison ignores case, so carro or CARRO also count; if the vehicle type was never
        // set, the field is null and this call throws NullPointerException.
        return getVehicleType().equalsIgnoreCase("Carro");
    }

	public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean hasAirConditioning() {
        return airConditioning;
    }

    public void setAirConditioning(boolean airConditioning) {
        this.airConditioning = airConditioning;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * The service's own map icon (base64), which the ride-in-progress map may draw for the
     * vehicle.
     */
    public String getVehicleImage() {
        // Returns the field that setMapIcon writes; no other method in this class reads it.
        return mapIcon;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getFuel() {
        return fuel;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public boolean hasTrunk() {
        return trunk;
    }

    public void setTrunk(boolean trunk) {
        this.trunk = trunk;
    }

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}


	// The service offer the confirm screen builds from the fare estimate (ConfirmarActivity.parseServices)
	private String id, name, type, vehicle, iconUrl, iconBase64, priceText;
	private boolean active, manualPrice;
	/**
	 * price and finalPrice are separate fields; nothing here derives one from the other or from
	 * priceText.
	 */
	private double price, finalPrice;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The service type ("RIDE", "DELIVERY"...). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The page of the service list the service goes on: its type. */
	public String getCategory() {
		// Reads the same field as getType, so setType changes the category too; for example, a
		// RIDE service lands on the RIDE page.
		return type;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconBase64() {
		return iconBase64;
	}

	public void setIconBase64(String iconBase64) {
		this.iconBase64 = iconBase64;
	}

	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(double finalPrice) {
		this.finalPrice = finalPrice;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	/** The price is agreed with the driver: the estimate gave none. */
	public boolean isManualPrice() {
		return manualPrice;
	}

	public void setManualPrice(boolean manualPrice) {
		this.manualPrice = manualPrice;
	}
}
