-- Loads again without harm: mariadb -h localhost -u root < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS academy;
USE academy;

CREATE TABLE IF NOT EXISTS user (
    user_id INT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255) NOT NULL UNIQUE,
    name VARCHAR(255),
    stripe_customer_id VARCHAR(255),
    stripe_subscription_id VARCHAR(255),
    ft_stripe_subscription_id VARCHAR(255),
    hh_stripe_subscription_id VARCHAR(255),
    user_type VARCHAR(50),
    ft_user_type VARCHAR(50),
    hh_user_type VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS ac_course (
    course_id INT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

INSERT IGNORE INTO ac_course (course_id, name) VALUES (1, 'JVM Performance Training');

CREATE TABLE IF NOT EXISTS ac_payment (
    payment_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    course_id INT NOT NULL,
    amount INT NOT NULL,
    charge_id VARCHAR(255),
    txn_id VARCHAR(255),
    payment_date DATETIME,
    payment_status VARCHAR(50),
    is_active BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS ac_user_course (
    user_id INT NOT NULL,
    course_id INT NOT NULL,
    is_active BOOLEAN NOT NULL
);
